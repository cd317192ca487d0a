/*
 * Checks the web screen under Robolectric. The url and title extras choose the first page loaded
 * and the bar title. The WebViewClient keeps followed links inside the WebView and shows a dialog
 * between page start and page finish. Back steps through the WebView history, and the close text
 * in the bar finishes the activity.
 */
package eldano.linkhome.iot;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    @Test
    public void loadsUrlKeepsLinksInsideAndCloses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("url", "https://127.0.0.1:18443/help.html").putExtra("title", "Help");
        WebActivity a = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        ViewGroup bar = a.getNavigationView();
        assertTrue(findText(bar, "Help") != null);

        WebView web = a.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(web);
        assertEquals("https://127.0.0.1:18443/help.html", shadow.getLastLoadedUrl());
        WebViewClient client = shadow.getWebViewClient();
        // Returning true means the client handled the link itself, here by loading it into the
        // same WebView, as the last loaded URL confirms.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://127.0.0.1:18443/faq.html"));
        assertEquals("https://127.0.0.1:18443/faq.html", shadow.getLastLoadedUrl());
        client.onPageStarted(web, "https://127.0.0.1:18443/faq.html", null);
        // Idling the main looper lets a posted show or dismiss of the dialog run before the check.
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        client.onPageFinished(web, "https://127.0.0.1:18443/faq.html");
        ShadowLooper.idleMainLooper();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // ShadowWebView records no history of its own, so two entries are pushed to give back a
        // page to return to; back then calls goBack once and leaves the activity open.
        shadow.pushEntryToHistory("https://127.0.0.1:18443/help.html");   // what the engine records
        shadow.pushEntryToHistory("https://127.0.0.1:18443/faq.html");
        a.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(a.isFinishing());
        findText(bar, "关闭").performClick();
        assertTrue(a.isFinishing());
    }

    /**
     * Searches only the direct children of the group and compares text by content; a label nested
     * deeper gives null.
     */
    private static View findText(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && text.contentEquals(((TextView) child).getText())) {
                return child;
            }
        }
        return null;
    }
}
