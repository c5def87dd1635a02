/*
 * Robolectric tests for MainActivity, plus a runner that hosts the app for a set time. launch()
 * grants CAMERA before setup, so onCreate goes straight to startCamera. idleUntil pumps the main
 * looper so that posted callbacks run. Tests see new frames by clearing MJPEGServer.lastFrame and
 * waiting until it is set again. After destroy, they check that port 8080 was released by binding
 * a ServerSocket to it.
 */
package com.renrovik.ipcamerastream

import android.Manifest.permission.CAMERA
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import android.view.ViewGroup
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.net.URL
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The grant must come before setup(), because onCreate checks the permission at once.
 */
fun launch() = Robolectric.buildActivity(MainActivity::class.java).apply {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA)
}.setup()

/**
 * Each pass idles the main looper and then sleeps 20 ms to let other threads progress; there is no
 * time limit.
 */
fun idleUntil(done: () -> Boolean) {
    while (!done()) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

// The app's host: runs MainActivity for -Dseconds.
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun run() {
        val controller = launch()
        // The duration comes from -Dseconds and defaults to 120; for example, -Dseconds=30 ends
        // the run 30,000 ms after the start.
        val end = System.currentTimeMillis() + 1000 * System.getProperty("seconds", "120").toLong()
        idleUntil { System.currentTimeMillis() > end }
        controller.pause().stop().destroy()
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var controller: ActivityController<MainActivity>

    /**
     * Clearing lastFrame first ensures the returned bitmap was produced after this call, for
     * example after a quality click.
     */
    private fun frame(): Bitmap {
        MJPEGServer.lastFrame = null
        idleUntil { MJPEGServer.lastFrame != null }
        return MJPEGServer.lastFrame!!.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
    }

    /**
     * Returns the leftmost column in which any pixel of the given rows has red above 160; first
     * throws NoSuchElementException if there is none.
     */
    private fun stampLeft(bitmap: Bitmap, rows: IntRange) =
        (0 until bitmap.width).first { x -> rows.any { Color.red(bitmap.getPixel(x, it)) > 160 } }

    @After
    fun destroy() {
        // Some tests destroy the activity themselves, so it is destroyed here only if still alive.
        if (!controller.get().isDestroyed) controller.pause().stop().destroy()
    }

    @Test
    fun streamsStampedFramesToClientsUntilDestroyed() {
        controller = launch()
        assertTrue(controller.get().title.endsWith(":8080/"))
        val bitmap = frame()
        assertEquals(1280 to 720, bitmap.width to bitmap.height)
        // The stub camera frames are blank, so the red pixels can only come from the stamp, which
        // must start right of column 640 within the top 131 rows.
        assertTrue(stampLeft(bitmap, 0..130) > 640)
        val frame = MJPEGServer.lastFrame!!
        // Each client's first bytes must match this multipart part, built from the latest frame,
        // byte for byte.
        val part = "--frame\r\nContent-Type: image/jpeg\r\nContent-Length: ${frame.size}\r\n\r\n".toByteArray() + frame
        val streams = List(2) { URL("http://localhost:8080/").openConnection().apply { readTimeout = 5000 } }.map {
            assertTrue(it.contentType.startsWith("multipart/x-mixed-replace"))
            it.getInputStream().apply { assertArrayEquals(part, readNBytes(part.size)) }
        }
        controller.pause().stop().destroy()
        // After destroy, each stream must end, by end of stream or by any error other than the 5 s
        // read timeout.
        streams.forEach { assertTrue(runCatching { it.readAllBytes() }.exceptionOrNull() !is SocketTimeoutException) }
        // Binding succeeds only if the server has released port 8080; otherwise this throws.
        ServerSocket(8080).close()
        // If lastFrame stays null through two 400 ms waits with the looper idled, no frames are
        // being produced any more.
        repeat(2) { MJPEGServer.lastFrame = null; Thread.sleep(400); shadowOf(Looper.getMainLooper()).idle() }
        assertEquals(null, MJPEGServer.lastFrame)
    }

    @Test
    fun highQualityIsStampedAndLarger() {
        controller = launch()
        val choices = shadowOf(controller.get()).contentView as ViewGroup
        // Clicks Low (index 0) and then High (index 2), taking a fresh frame after each.
        val (low, high) = listOf(0, 2).map {
            choices.getChildAt(it).performClick()
            stampLeft(frame(), 55..80) to MJPEGServer.lastFrame!!.size
        }
        // At high quality, the stamp must begin more than 10 px further left and the JPEG must be
        // larger.
        assertTrue(high.first < low.first - 10 && high.second > low.second)
    }

    @Test
    fun refusedPermissionStartsNothing() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // This activity was built without a grant, so it must request CAMERA and nothing else.
        assertEquals(CAMERA, shadowOf(controller.get()).lastRequestedPermission.requestedPermissions.single())
        controller.get().onRequestPermissionsResult(1, arrayOf(CAMERA), intArrayOf(PERMISSION_DENIED))
        shadowOf(Looper.getMainLooper()).idle()
        // The port is still free, so denial started no server.
        ServerSocket(8080).close()
    }
}
