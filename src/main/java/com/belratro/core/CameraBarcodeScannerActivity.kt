/*
 * Lets a caller register a handler for scanned text, then shows the camera preview, tries to
 * decode each preview frame as a QR code and, on the first success, stops the frame callback,
 * finishes and passes the text to that handler. The camera is opened in onResume and released in
 * onPause. The preview starts in surfaceCreated only if a camera is open at that moment. Frames
 * with no readable code are dropped silently.
 */
package com.belratro.core

import android.hardware.Camera
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView

import androidx.appcompat.app.AppCompatActivity

import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/** Whoever starts the scanner says here what becomes of the text that it reads. */
object CameraBarCodeScannerActivityCallbackManager {
    /**
     * Only one handler is kept: setting a new one replaces the old. It is not cleared after a
     * scan, so a later scan reaches the same handler.
     */
    private var callback: ((String) -> Unit)? = null

    fun setCallback(callback: (String) -> Unit) {
        this.callback = callback
    }

    fun onScanned(text: String) {
        // With no handler set, the text is dropped.
        callback?.invoke(text)
    }
}

/**
 * Shows the camera's preview, reads QR codes from its frames, hands the first text read to
 * CameraBarCodeScannerActivityCallbackManager and finishes.
 */
@Suppress("DEPRECATION")
class CameraBarcodeScannerActivity : AppCompatActivity(), SurfaceHolder.Callback, Camera.PreviewCallback {
    var camera: Camera? = null
        private set
    private lateinit var preview: SurfaceView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preview = SurfaceView(this)
        preview.holder.addCallback(this)
        setContentView(preview)
    }

    override fun onResume() {
        super.onResume()
        // Opening and registering the frame callback together gives each resume a fresh camera
        // that delivers its frames to onPreviewFrame.
        camera = Camera.open().also { it.setPreviewCallback(this) }
    }

    override fun onPause() {
        super.onPause()
        // The callback is cleared first, then the camera is stopped and released, and the field is
        // nulled so the surface callbacks do nothing until the next resume.
        camera?.setPreviewCallback(null)
        camera?.stopPreview()
        camera?.release()
        camera = null
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        camera?.setPreviewDisplay(holder)
        camera?.startPreview()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        camera?.stopPreview()
    }

    override fun onPreviewFrame(data: ByteArray, camera: Camera) {
        // The first width*height bytes of the frame are read as luminance, cropped to the whole
        // frame and not mirrored; for example, a 640x480 preview reads bytes 0 to 307199.
        val size = camera.parameters.previewSize
        val source = PlanarYUVLuminanceSource(
            data, size.width, size.height, 0, 0, size.width, size.height, false
        )
        val text = try {
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
        } catch (e: ReaderException) {
            // A frame without a decodable QR code ends here, and the next frame is tried.
            return
        }
        // Clearing the callback first keeps later frames from reporting the same code again; the
        // handler runs after finish has been requested.
        camera.setPreviewCallback(null)
        finish()
        CameraBarCodeScannerActivityCallbackManager.onScanned(text)
    }
}
