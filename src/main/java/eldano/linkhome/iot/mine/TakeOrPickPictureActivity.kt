package eldano.linkhome.iot.mine

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import java.io.File

/**
 * Lets the user pick an image with the phone's picker and returns it as a file "path" with
 * RESULT_OK; cancelling returns RESULT_CANCELED.
 */
class TakeOrPickPictureActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "image/*"
            startActivityForResult(Intent.createChooser(intent, null), 1)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (resultCode == RESULT_OK && uri != null) {
            // The picked content is copied into the cache so the caller gets a plain file.
            val file = File(cacheDir, "picked_" + System.currentTimeMillis())
            contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
            setResult(RESULT_OK, Intent().putExtra("path", file.absolutePath))
        }
        finish()
    }
}
