/*
 * Captures a camera still about every 200 ms, stamps the date, quality label and resolution label
 * onto it, compresses it to JPEG and publishes the bytes in a shared companion field. Each HTTP
 * request gets its own MJPEGStream and a thread that copies the latest published frame into that
 * stream as a multipart part every 200 ms. NanoHTTPD sends the readable side of that stream as a
 * chunked response. The capture side and the client threads share only lastFrame and the label and
 * quality fields, and imageCapture must be assigned before startFrameLoop runs.
 */
package com.renrovik.ipcamerastream

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.Log
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.core.content.ContextCompat
import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors

class MJPEGServer(private val context : Context, port: Int) : NanoHTTPD(port) {

    /**
     * A single worker runs the polling loop, so the loop never blocks the caller or a NanoHTTPD
     * thread.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Set before each takePicture and cleared in both callbacks, so at most one capture is in
     * flight and the loop skips a tick while it is set; volatile because the main thread writes it
     * and the worker reads it.
     */
    @Volatile private var isCapturing = false

    fun startFrameLoop() {
        executor.execute {
            // isAlive is NanoHTTPD's server state, so the loop ends once the server stops and then
            // shuts down its own executor.
            while (isAlive) {
                if(!isCapturing) {
                    isCapturing = true
                    imageCapture.takePicture(
                        ContextCompat.getMainExecutor(context),
                        object : ImageCapture.OnImageCapturedCallback() {
                            override fun onCaptureSuccess(image: ImageProxy) {
                                try {
                                    // Canvas needs a mutable bitmap, hence the mutable ARGB_8888
                                    // copy.
                                    val bitmap = image.toBitmap().copy(Bitmap.Config.ARGB_8888, true)
                                    val canvas = Canvas(bitmap)
                                    val paint = Paint().apply {
                                        color = Color.WHITE
                                        textSize = 36f
                                        typeface = Typeface.MONOSPACE
                                        textAlign = Paint.Align.RIGHT
                                    }
                                    val currentTime =
                                        SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(
                                            Date()
                                        )
                                    // Text is right-aligned 10 px from the right edge, and the
                                    // three lines sit on baselines at 40, 80 and 120 px.
                                    canvas.drawText(
                                        currentTime,
                                        bitmap.width - 10f,
                                        40f,
                                        paint
                                    )
                                    canvas.drawText(
                                        "Kvalita: $currentQualityLabel",
                                        bitmap.width - 10f,
                                        80f,
                                        paint
                                    )
                                    canvas.drawText(
                                        currentResolutionLabel,
                                        bitmap.width - 10f,
                                        120f,
                                        paint
                                    )
                                    val outputStream = ByteArrayOutputStream()
                                    // currentJpegQuality is the 0–100 JPEG quality, 40 unless it
                                    // has been changed.
                                    bitmap.compress(
                                        Bitmap.CompressFormat.JPEG,
                                        currentJpegQuality,
                                        outputStream
                                    )
                                    // A new array is assigned rather than mutated, so a client
                                    // thread that already holds the old frame still sends a
                                    // complete image.
                                    lastFrame = outputStream.toByteArray()
                                } catch (e: Exception) {
                                    Log.e("MJPEGServer", "Chyba pri spracovani snímky", e)
                                } finally {
                                    // Cleared even when processing throws, otherwise the loop
                                    // would never request another frame; closing the proxy
                                    // releases the camera buffer.
                                    isCapturing = false
                                    image.close()
                                }
                            }

                            override fun onError(exception: ImageCaptureException) {
                                isCapturing = false
                                Log.e("MJPEGServer", "Capture error", exception)
                            }
                        })
                }
                Thread.sleep(200)
            }
            executor.shutdown()
        }
    }

    override fun serve(session: IHTTPSession): Response {
        val stream = MJPEGStream(session)
        clients.add(stream)

        Thread {
            try {
                // Sends the current frame every 200 ms whether or not it has changed, and writes
                // nothing while lastFrame is null; a write blocks once the pipe buffer is full
                // until NanoHTTPD reads, so a slow client stalls only its own thread.
                while (!stream.closed) {
                    lastFrame?.let { frame ->
                        stream.write("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: ${frame.size}\r\n\r\n".toByteArray())
                        stream.write(frame)
                        stream.write("\r\n".toByteArray())
                        stream.flush()
                    }
                    Thread.sleep(200)
                }
            } catch (e: Exception) {
                Log.e("MJPEGServer", "Chyba pri streamovani", e)
            } finally {
                // Runs when the stream is closed or a write fails, for example after the reading
                // side has been closed.
                clients.remove(stream)
            }
        }.start()

        return newChunkedResponse(Response.Status.OK, "multipart/x-mixed-replace; boundary=--frame", stream)
    }

    /**
     * Closing each stream ends its writer loop; the set is copy-on-write, so it can be iterated
     * while writer threads remove entries.
     */
    fun stopAllClients() {
        clients.forEach { it.close() }
        clients.clear()
    }

    companion object {
        /**
         * Must be set before startFrameLoop, otherwise the worker throws
         * UninitializedPropertyAccessException on first use.
         */
        lateinit var imageCapture: ImageCapture
        /**
         * Volatile so that client threads see each newly published frame.
         */
        @Volatile var lastFrame: ByteArray? = null
        var currentJpegQuality = 40 // default
        var currentQualityLabel = "Low"
        var currentResolutionLabel = ""
    }

    private val clients = CopyOnWriteArraySet<MJPEGStream>()
}
