// Stand-in for CameraX's camera provider: binding makes an ImageCapture deliver frames.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures

class ProcessCameraProvider {
    /**
     * Ignores owner and selector; CameraX ties use cases to the lifecycle.
     */
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: ImageCapture) =
        useCases.forEach { it.bound = true }

    companion object {
        fun getInstance(context: Context) = Futures.immediateFuture(ProcessCameraProvider())
    }
}
