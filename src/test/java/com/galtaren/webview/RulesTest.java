/*
 * Pins down SitePolicy's three URL checks (trusted host, download ending and allowed outside
 * scheme) with accepted and rejected inputs. It then drives MainActivity branches that JobsTest
 * crosses only once: which HTTP errors show the panel, a repeated outside launch, no app for a
 * link, a popup without a gesture and a dead renderer. It reuses JobsTest's view helpers and, like
 * it, pauses the choreographer so time moves only through idle.
 */
package com.galtaren.webview;

import static com.galtaren.webview.JobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

/** SitePolicy's rules and the branches of MainActivity that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Before public void setUp() {
        // The 1200 ms repeat window below depends on time advancing only through idle.
        ShadowChoreographer.setPaused(true);
    }

    @Test public void trustedNeedsHttpsNoUserInfoDefaultPortAndOneOfTwoHosts() {
        assertTrue(SitePolicy.trusted("https://news.example/a"));
        assertTrue(SitePolicy.trusted("HTTPS://WWW.news.example:443/a"));
        assertFalse(SitePolicy.trusted("http://news.example/a"));
        assertFalse(SitePolicy.trusted("https://user@news.example/a"));
        assertFalse(SitePolicy.trusted("https://news.example:8443/a"));
        // Other subdomains, hosts that merely begin with the trusted name, and a URL with a raw
        // space are all rejected.
        assertFalse(SitePolicy.trusted("https://cdn.news.example/a"));
        assertFalse(SitePolicy.trusted("https://news.example.evil.test/a"));
        assertFalse(SitePolicy.trusted("https://news.example/a b"));
    }

    @Test public void downloadMatchesListedEndingsOfThePathInAnyCase() {
        for (String end : new String[] {"pdf", "zip", "apk", "doc", "docx", "xls", "xlsx", "ppt", "pptx"}) {
            assertTrue(end, SitePolicy.download("https://news.example/f." + end));
        }
        // Only the path's ending counts, in any case, with the query ignored; a name inside the
        // query, a bare segment named pdf, or a mailto: URL does not match.
        assertTrue(SitePolicy.download("https://news.example/F.PDF?v=2"));
        assertFalse(SitePolicy.download("https://news.example/get?f=a.pdf"));
        assertFalse(SitePolicy.download("https://news.example/pdf"));
        assertFalse(SitePolicy.download("mailto:a@news.example"));
    }

    @Test public void externalAllowsListedSchemesOnly() {
        for (String url : new String[] {"http://a.test/", "HTTPS://a.test/", "tel:1", "mailto:a@b.test", "sms:1", "whatsapp://send?text=a"}) {
            assertTrue(url, SitePolicy.external(url));
        }
        // intent: and javascript: are refused, as are relative URLs with no scheme and URLs with a
        // raw space.
        assertFalse(SitePolicy.external("intent://x#Intent;end"));
        assertFalse(SitePolicy.external("javascript:alert(1)"));
        assertFalse(SitePolicy.external("/relative/page"));
        assertFalse(SitePolicy.external("https://a.test/a b"));
    }

    @Test public void httpErrorsAbove400OnMainFrameOnlyAnd403HasOwnTitle() throws Exception {
        Activity a = StartApp.launch(null).get();
        WebView web = web(a);
        // Subresource failures, network or HTTP, leave the panel hidden, and so does a 200 passed
        // through the HTTP error callback.
        client(a).onReceivedError(web, req("https://news.example/i.png", false), null);
        client(a).onReceivedHttpError(web, req("https://news.example/i.png", false), response(500));
        client(a).onReceivedHttpError(web, req(SitePolicy.HOME, true), response(200));
        assertEquals(View.GONE, root(a).getChildAt(2).getVisibility());
        // 403 gets its own title, while 404 uses the general title; both append the code after a
        // middle dot.
        client(a).onReceivedHttpError(web, req(SitePolicy.HOME, true), response(403));
        assertEquals("Erişim reddedildi · 403", title(a));
        client(a).onReceivedHttpError(web, req(SitePolicy.HOME, true), response(404));
        assertEquals("Sayfa açılamadı · 404", title(a));
    }

    @Test public void sameUrlWithin1200msGoesOutOnce() throws Exception {
        Activity a = StartApp.launch(null).get();
        String tel = "tel:+905551112233";
        client(a).shouldOverrideUrlLoading(web(a), req(tel, true));
        // The second identical request within the window is dropped; after 1300 ms, past the 1200
        // ms window, the same URL goes out again.
        client(a).shouldOverrideUrlLoading(web(a), req(tel, true));
        assertEquals(tel, nextView(a));
        assertNull(shadowOf(a).getNextStartedActivity());
        idle(a, 1300);
        client(a).shouldOverrideUrlLoading(web(a), req(tel, true));
        assertEquals(tel, nextView(a));
    }

    @Test public void noAppForLinkShowsDialog() throws Exception {
        Activity a = StartApp.launch(null).get();
        // checkActivities makes startActivity fail when no activity resolves the intent, and the
        // activity answers that failure with a dialog.
        shadowOf(a.getApplication()).checkActivities(true);
        client(a).shouldOverrideUrlLoading(web(a), req("sms:1", true));
        assertEquals("Bağlantı açılamadı", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test public void popupWithoutGestureIsRefused() throws Exception {
        Activity a = StartApp.launch(null).get();
        WebView.WebViewTransport transport = web(a).new WebViewTransport();
        // Without a user gesture, onCreateWindow returns false and leaves the transport empty.
        assertFalse(chrome(a).onCreateWindow(web(a), false, false, new Handler(a.getMainLooper()).obtainMessage(0, transport)));
        assertNull(transport.getWebView());
    }

    @Test public void deadRendererIsRemovedAndRetryBuildsNewWebView() throws Exception {
        Activity a = StartApp.launch(null).get();
        WebView dead = web(a);
        View retry = panel(a, 2);
        TextView title = (TextView) panel(a, 0);
        client(a).onPageStarted(dead, "https://news.example/c", null);
        // Returning true claims the crash; the dead WebView is destroyed and the panel shows a
        // reopen title.
        assertTrue(client(a).onRenderProcessGone(dead, null));
        assertTrue(shadowOf(dead).wasDestroyCalled());
        assertEquals("Sayfayı yeniden aç", title.getText().toString());
        // retry and title were taken before the crash, so the panel keeps the same views; retry
        // builds a new WebView in slot 0, loads the last started page and gives it a client.
        retry.performClick();
        WebView fresh = web(a);
        assertNotSame(dead, fresh);
        assertEquals("https://news.example/c", shadowOf(fresh).getLastLoadedUrl());
        assertNotNull(shadowOf(fresh).getWebViewClient());
    }
}
