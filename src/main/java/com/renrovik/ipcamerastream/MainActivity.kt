/*
 * Shows a radio group for choosing JPEG quality and, once camera permission is granted, binds a
 * back-camera ImageCapture at 1280x720 and starts an MJPEGServer on port 8080. Settings pass
 * through static members of MJPEGServer rather than through the instance: the quality buttons
 * write the quality value and label there, and startCamera stores the ImageCapture and resolution
 * label there before it creates the server. The window title shows the stream URL, built from the
 * first non-loopback IPv4 address. onDestroy shuts the server down.
 */
package com.renrovik.ipcamerastream

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Size
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.app.ActivityCompat
import androidx.core.app.ComponentActivity
import androidx.core.content.ContextCompat
import java.net.Inet4Address
import java.net.NetworkInterface

class MainActivity : ComponentActivity() {

    private var server: MJPEGServer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The RadioGroup is the whole content view, so its children are the three buttons in list
        // order, indexed 0 to 2.
        setContentView(RadioGroup(this).apply {
            listOf("Low" to 40, "Medium" to 70, "High" to 95).forEach { (label, quality) ->
                addView(RadioButton(context).apply {
                    text = label
                    // The checked button follows the stored label, not a fixed default, because
                    // the label lives on MJPEGServer and survives the activity being recreated.
                    isChecked = label == MJPEGServer.currentQualityLabel
                    setOnClickListener {
                        MJPEGServer.currentJpegQuality = quality
                        MJPEGServer.currentQualityLabel = label
                    }
                })
            }
        })
        // Request code 1 is not checked when the result comes back.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) startCamera()
        else ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 1)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // An empty grantResults array, as when the request is cancelled, gives null here, so the
        // camera stays off, just as it does on denial.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) startCamera()
    }

    private fun startCamera() {
        val resolution = Size(1280, 720)
        val imageCapture = ImageCapture.Builder().setTargetResolution(resolution).build()
        val providerFuture = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor, so binding, server start and setting the title
        // all happen on the main thread.
        providerFuture.addListener({
            providerFuture.get().bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, imageCapture)
            // These static members are set before the server is constructed and started.
            MJPEGServer.imageCapture = imageCapture
            MJPEGServer.currentResolutionLabel = resolution.toString()
            server = MJPEGServer(this, 8080).apply { start(); startFrameLoop() }
            // Interfaces and addresses are searched in enumeration order; "localhost" is used when
            // no non-loopback IPv4 address exists.
            val ip = NetworkInterface.getNetworkInterfaces().toList().flatMap { it.inetAddresses.toList() }
                .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }?.hostAddress ?: "localhost"
            title = "http://$ip:8080/"
        }, ContextCompat.getMainExecutor(this))
    }

    override fun onDestroy() {
        // Clients are stopped before the server itself is stopped.
        server?.stopAllClients()
        server?.stop()
        super.onDestroy()
    }
}
