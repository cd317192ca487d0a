package eldano.linkhome.iot.codescan

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.R
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.utility.DeviceUtils
import eldano.sinde.baselibrary.utility.TaskExecutor

/**
 * Reads a QR code from the camera preview. The first decoded text is returned as the "result"
 * extra with RESULT_OK; leaving earlier returns RESULT_CANCELED.
 */
class MipcaActivityCapture : AppNavigationActivity(), SurfaceHolder.Callback, Camera.PreviewCallback {

    private var camera: Camera? = null

    /**
     * One frame is decoded at a time; frames that arrive meanwhile are dropped.
     */
    @Volatile
    private var decoding = false

    override fun setupNavigation(navigationView: NavigationView?) {
        super.setupNavigation(navigationView)
        navigationView!!.setTitle(getString(R.string.scan_title))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mipca_capture)
        findViewById<SurfaceView>(R.id.sv1).holder.addCallback(this)
        if (!DeviceUtils.hasPermission(Manifest.permission.CAMERA, this)) {
            DeviceUtils.requestPermissions(arrayOf(Manifest.permission.CAMERA), this)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>?, grantResults: IntArray?) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The preview surface may already exist, so the screen is rebuilt to open the camera.
        if (grantResults != null && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            recreate()
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        if (!DeviceUtils.hasPermission(Manifest.permission.CAMERA, this)) {
            return
        }
        // open() gives null on a phone without a back camera.
        val camera = Camera.open() ?: return
        this.camera = camera
        camera.setDisplayOrientation(90)
        camera.setPreviewDisplay(holder)
        camera.setPreviewCallback(this)
        camera.startPreview()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        camera?.setPreviewCallback(null)
        camera?.stopPreview()
        camera?.release()
        camera = null
    }

    override fun onPreviewFrame(data: ByteArray, camera: Camera) {
        val size = camera.parameters.previewSize
        decodeFrame(data, size.width, size.height)
    }

    /**
     * Decodes one NV21 preview frame (its first width * height bytes are the luminance plane) on
     * the executor. QR codes decode in any rotation, so the landscape frame is used as it is.
     */
    fun decodeFrame(data: ByteArray, width: Int, height: Int) {
        if (decoding) {
            return
        }
        decoding = true
        TaskExecutor.getInstance().execute {
            val source = PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false)
            val text = try {
                MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source))).text
            } catch (e: ReaderException) {
                null
            }
            if (text == null) {
                decoding = false
            } else {
                runOnMainThread {
                    setResult(RESULT_OK, Intent().putExtra("result", text))
                    finish()
                }
            }
        }
    }
}
