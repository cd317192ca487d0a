/*
 * Shows a web page, passed in the url and title intent extras, inside the app's navigation screen,
 * with an added close button. Links open in the same WebView, and page start and finish are
 * reported to the activity's handler. Back first walks the WebView history unless the close button
 * was pressed.
 */
package eldano.linkhome.iot

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import android.widget.TextView
import eldano.sinde.baselibrary.base.NavigationActivity
import eldano.sinde.baselibrary.listener.ClickListener
import eldano.sinde.baselibrary.utility.ActivityUtils
import eldano.sinde.baselibrary.utility.FindById

class WebActivity : AppNavigationActivity() {
    @FindById(id = R.id.webView)
    private var webView: WebView? = null
    private var url: String? = null
    private var closeButton: TextView? = null
    /**
     * Set by the close button so that handleBack stops stepping through web history and falls
     * through to the superclass.
     */
    private var closeClicked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)

        url = intent.getStringExtra("url")
        val title = intent.getStringExtra("title")
        this.navigationView.setTitle(title)
        addCloseButton()

        ActivityUtils.init(this)
        val settings = webView!!.settings
        settings.javaScriptEnabled = true
        // Cached pages are used even when stale, and the network is used only for uncached
        // content. Zoom works by pinch, without on-screen buttons.
        settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        settings.domStorageEnabled = true
        settings.setSupportZoom(true)
        settings.builtInZoomControls = true
        settings.displayZoomControls = false
        webView!!.loadUrl(url)
        webView!!.webViewClient = object : WebViewClient() {
            // Loading the URL into the same view and returning true keeps every followed link
            // inside this WebView instead of handing it to another app.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                view?.loadUrl(url)
                return true
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                getHandler().sendMessage(getHandler().obtainMessage(65538, "正在加载..."))
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                getHandler().sendEmptyMessageDelayed(99, 100)
                getHandler().sendEmptyMessage(65543)
            }
        }
    }

    /**
     * The button is built once and added only while it has no parent, so repeated calls never add
     * it twice. At density 2 it is 100 px wide with a 70 px left margin, and it is pushed down by
     * the status bar height.
     */
    private fun addCloseButton() {
        if (closeButton == null) {
            closeButton = TextView(this)
            closeButton!!.text = "关闭"
            closeButton!!.setTextColor(Color.WHITE)
            closeButton!!.textSize = 14f
            closeButton!!.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
            val density = resources.displayMetrics.density
            val params = RelativeLayout.LayoutParams((50 * density).toInt(), RelativeLayout.LayoutParams.MATCH_PARENT)
            params.leftMargin = (35 * density).toInt()
            params.topMargin = NavigationActivity.getStatusBarHeight(this)
            closeButton!!.layoutParams = params
            closeButton!!.setOnClickListener(object : ClickListener() {
                override fun onViewClick(view: View) {
                    closeClicked = true
                    navigateBack()
                }
            })
        }

        if (closeButton!!.parent == null)
            navigationView.addView(closeButton)
    }

    /**
     * Returns true after going back in web history, so the activity stays open. Otherwise the
     * superclass decides.
     */
    override fun handleBack(): Boolean {
        if (webView!!.canGoBack() && !closeClicked) {
            webView!!.goBack() //goBack()表示返回WebView的上一页面
            getHandler().sendEmptyMessage(99)
            return true
        }

        return super.handleBack()
    }
}
