// Stand-in for CameraX and the camera device: only the members the app calls; frames are plain.
package androidx.camera.core

import android.graphics.Bitmap
import android.util.Size
import java.util.concurrent.Executor

class ImageCapture(private val resolution: Size) {
    internal var bound = false

    class Builder {
        private var resolution = Size(640, 480)
        fun setTargetResolution(size: Size) = apply { resolution = size }
        fun build() = ImageCapture(resolution)
    }

    abstract class OnImageCapturedCallback {
        abstract fun onCaptureSuccess(image: ImageProxy)
        abstract fun onError(exception: ImageCaptureException)
    }

    /**
     * Delivers a blank bitmap of exactly the target size; real CameraX returns camera images, and
     * their resolution may differ from the target.
     */
    fun takePicture(executor: Executor, callback: OnImageCapturedCallback) = executor.execute {
        if (!bound) callback.onError(ImageCaptureException("Not bound to a camera"))
        else callback.onCaptureSuccess(ImageProxy(Bitmap.createBitmap(resolution.width, resolution.height, Bitmap.Config.ARGB_8888)))
    }
}

class ImageCaptureException(message: String) : Exception(message)

class ImageProxy(private val bitmap: Bitmap) {
    fun toBitmap() = bitmap
    fun close() = bitmap.recycle()
}

class CameraSelector {
    companion object { val DEFAULT_BACK_CAMERA = CameraSelector() }
}
