/*
 * Drives the app through MainActivity as StartApp.launch builds it, and checks each job by calling
 * the installed WebView clients' callbacks directly and reading Robolectric shadows instead of
 * loading real pages. The helpers at the top find views by child index in the activity's root
 * layout: the WebView at 0, the progress bar at 1, the error panel at 2 and the launch screen at
 * 3. Every test therefore depends on that order. setUp pauses the choreographer, so timed
 * behaviour such as the launch screen and the load timeout is reached only by idling the main
 * looper a set number of milliseconds. RulesTest reuses these helpers through a static import.
 */
package com.galtaren.webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;

/** One test for each thing the app does, through MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    /**
     * Takes the first child of the content frame, which the tests treat as the activity's own
     * layout; every other view helper indexes into it.
     */
    static ViewGroup root(Activity a) {
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    static WebView web(Activity a) {
        // Callers fetch the WebView again rather than caching it, because after a renderer crash
        // and a retry slot 0 holds a new WebView.
        return (WebView) root(a).getChildAt(0);
    }

    static void idle(Activity a, long ms) {
        // Runs any posted work that falls due within exactly ms of looper time; with frames
        // paused, nothing delayed fires until a test calls this.
        shadowOf(a.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static WebViewClient client(Activity a) {
        // Reads the client the activity installed, so a test can play the WebView's part by
        // invoking its callbacks by hand.
        return shadowOf(web(a)).getWebViewClient();
    }

    static WebChromeClient chrome(Activity a) {
        return shadowOf(web(a)).getWebChromeClient();
    }

    /** The error panel's title, retry and open buttons are children 0, 2 and 3 of its column. */
    static View panel(Activity a, int child) {
        // Child 2 of the root is the panel, and its first child is the column whose children are
        // indexed here.
        return ((ViewGroup) ((ViewGroup) root(a).getChildAt(2)).getChildAt(0)).getChildAt(child);
    }

    static String title(Activity a) {
        return ((TextView) panel(a, 0)).getText().toString();
    }

    /** A request as a WebView hands it to its client. */
    static WebResourceRequest req(String url, boolean mainFrame) {
        // Only the URL and the main-frame flag vary; every request the tests build is a GET with a
        // user gesture and no redirect.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    static WebResourceResponse response(int status) {
        // Only the status code matters to the tests; the reason text is constant and headers and
        // body are null.
        return new WebResourceResponse("text/html", "utf-8", status, "Status", null, null);
    }

    static String nextView(Activity a) {
        // Removes the oldest started intent from the shadow's queue; if nothing was started, i is
        // null and the next line throws a NullPointerException rather than failing an assertion.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        return i.getDataString();
    }

    @Before public void setUp() {
        // Frames no longer move the clock by themselves, so the launch pulse cannot run it ahead.
        ShadowChoreographer.setPaused(true);
    }

    @Test public void startShowsLaunchScreenThenHomeAndRestoresTrustedUrl() throws Exception {
        ActivityController<? extends Activity> c = StartApp.launch(null);
        Activity a = c.get();
        WebView web = web(a);
        // With no saved state, the first launch loads SitePolicy.HOME.
        assertEquals(SitePolicy.HOME, shadowOf(web).getLastLoadedUrl());
        ViewGroup launch = (ViewGroup) root(a).getChildAt(3);
        ImageView logo = (ImageView) ((ViewGroup) launch.getChildAt(1)).getChildAt(1);
        // Identifies the logo by the resource its drawable was created from, found as the second
        // child of the launch screen's second child.
        assertEquals(R.drawable.ic_launcher, shadowOf(logo.getDrawable()).getCreatedFromResId());
        client(a).onPageStarted(web, "https://news.example/a", null);
        client(a).onPageFinished(web, "https://news.example/a");
        // A finished page does not remove the launch screen at once: it is still child 3 after
        // 1000 ms, and gone only after 2200 ms in all, leaving three children.
        idle(a, 1000);
        assertSame(launch, root(a).getChildAt(3));
        idle(a, 1200);
        assertEquals(3, root(a).getChildCount());

        Bundle saved = new Bundle();
        // The saved state carries the last finished page, so a relaunch from this bundle loads it
        // again.
        c.saveInstanceState(saved);
        assertEquals("https://news.example/a", shadowOf(web(StartApp.launch(saved).get())).getLastLoadedUrl());
        // Overwriting the "url" entry with an http URL makes the restore fall back to HOME, since
        // that URL fails SitePolicy.trusted.
        saved.putString("url", "http://news.example/a");
        assertEquals(SitePolicy.HOME, shadowOf(web(StartApp.launch(saved).get())).getLastLoadedUrl());
    }

    @Test public void pageLoadMovesProgressAndStylesOnlySuccessfulTrustedPages() throws Exception {
        Activity a = StartApp.launch(null).get();
        ProgressBar bar = (ProgressBar) root(a).getChildAt(1);
        client(a).onPageStarted(web(a), SitePolicy.HOME, null);
        chrome(a).onProgressChanged(web(a), 40);
        assertEquals(40, bar.getProgress());
        assertEquals(View.VISIBLE, bar.getVisibility());
        // At 100 percent the bar hides rather than staying full.
        chrome(a).onProgressChanged(web(a), 100);
        assertEquals(View.GONE, bar.getVisibility());
        client(a).onPageFinished(web(a), SitePolicy.HOME);
        // A trusted page that finishes without error gets a script evaluated; the check looks only
        // for that marker text.
        assertTrue(shadowOf(web(a)).getLastEvaluatedJavascript().contains("bhk-native-app"));

        Activity b = StartApp.launch(null).get();
        client(b).onPageStarted(web(b), SitePolicy.HOME, null);
        // An error between start and finish suppresses the script, so nothing is evaluated at all
        // on this activity.
        client(b).onReceivedError(web(b), req(SitePolicy.HOME, true), null);
        client(b).onPageFinished(web(b), SitePolicy.HOME);
        assertNull(shadowOf(web(b)).getLastEvaluatedJavascript());
    }

    @Test public void errorPanelShowsEachFailureAndClearsOnNextPage() throws Exception {
        Activity a = StartApp.launch(null).get();
        View panel = root(a).getChildAt(2);
        client(a).onPageStarted(web(a), SitePolicy.HOME, null);
        client(a).onReceivedError(web(a), req(SitePolicy.HOME, true), null);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("Sayfa açılamadı", title(a));
        // Starting any page hides the panel again.
        client(a).onPageStarted(web(a), SitePolicy.HOME, null);
        assertEquals(View.GONE, panel.getVisibility());

        // Shadow.newInstanceOf builds the handler without a real WebView, so its shadow can record
        // whether cancel was called.
        SslErrorHandler ssl = Shadow.newInstanceOf(SslErrorHandler.class);
        SslCertificate cert = new SslCertificate("news.example", "ca", "", "");
        // An SSL error on a subresource URL is cancelled but leaves the panel hidden; the same
        // error on HOME, below, shows the panel with its own title.
        client(a).onReceivedSslError(web(a), ssl, new SslError(SslError.SSL_UNTRUSTED, cert, "https://cdn.other.example/a.js"));
        assertTrue(shadowOf(ssl).wasCancelCalled());
        assertEquals(View.GONE, panel.getVisibility());
        client(a).onReceivedSslError(web(a), ssl, new SslError(SslError.SSL_UNTRUSTED, cert, SitePolicy.HOME));
        assertEquals("Güvenli bağlantı kurulamadı", title(a));

        client(a).onPageStarted(web(a), SitePolicy.HOME, null);
        // A start with no finish shows the timeout title after 30000 ms; this proves only that 30
        // s is enough, not the exact limit.
        idle(a, 30000);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("Bağlantı uzun sürdü", title(a));
    }

    @Test public void retryReloadsLastTrustedPageAndOpenGoesToBrowser() throws Exception {
        Activity a = StartApp.launch(null).get();
        client(a).onPageStarted(web(a), "https://news.example/b", null);
        // A 500 on the main frame shows the panel for this page, which retry and open then act on.
        client(a).onReceivedHttpError(web(a), req("https://news.example/b", true), response(500));
        panel(a, 2).performClick();
        assertEquals("https://news.example/b", shadowOf(web(a)).getLastLoadedUrl());
        // Retry reloads with the cache bypassed and hides the panel.
        assertEquals(WebSettings.LOAD_NO_CACHE, web(a).getSettings().getCacheMode());
        assertEquals(View.GONE, root(a).getChildAt(2).getVisibility());
        // Child 3 of the column sends the same page to an outside app with ACTION_VIEW.
        panel(a, 3).performClick();
        assertEquals("https://news.example/b", nextView(a));
    }

    @Test public void linksStayOrGoOutByScheme() throws Exception {
        Activity a = StartApp.launch(null).get();
        // A trusted page that is not a download stays in the WebView: false, and no intent is
        // started.
        assertFalse(client(a).shouldOverrideUrlLoading(web(a), req("https://news.example/x", true)));
        assertNull(shadowOf(a).getNextStartedActivity());
        // A download ending on a trusted host is still handed out rather than loaded.
        assertTrue(client(a).shouldOverrideUrlLoading(web(a), req("https://news.example/f.pdf", true)));
        assertEquals("https://news.example/f.pdf", nextView(a));
        assertTrue(client(a).shouldOverrideUrlLoading(web(a), req("tel:+905551112233", true)));
        assertEquals("tel:+905551112233", nextView(a));
        // The download listener sends any URL out, whatever its host.
        shadowOf(web(a)).getDownloadListener().onDownloadStart("https://cdn.example/a.zip", "ua", "", "application/zip", 10);
        assertEquals("https://cdn.example/a.zip", nextView(a));
        // An intent: URL is consumed (true) yet neither loaded nor launched.
        assertTrue(client(a).shouldOverrideUrlLoading(web(a), req("intent://x#Intent;end", true)));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test public void popupWithGestureLoadsTrustedInMainAndSendsOthersOut() throws Exception {
        Activity a = StartApp.launch(null).get();
        String[] urls = {"https://news.example/p", "https://other.example/p"};
        for (String url : urls) {
            // The test reads the popup WebView back from this transport after onCreateWindow
            // returns true.
            WebView.WebViewTransport transport = web(a).new WebViewTransport();
            Message result = new Handler(a.getMainLooper()).obtainMessage(0, transport);
            assertTrue(chrome(a).onCreateWindow(web(a), false, true, result));
            WebView popup = transport.getWebView();
            // Each popup's first navigation is intercepted: the trusted URL ends up loaded in the
            // main WebView, and the other goes out as ACTION_VIEW.
            assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, req(url, true)));
        }
        assertEquals("https://news.example/p", shadowOf(web(a)).getLastLoadedUrl());
        assertEquals("https://other.example/p", nextView(a));
    }

    @Test public void fileChooserReturnsPickedFileAndNullWhenReplacedOrDestroyed() throws Exception {
        ActivityController<? extends Activity> c = StartApp.launch(null);
        Activity a = c.get();
        // Must run before the result is fed back, because FileChooserParams.parseResult goes
        // through the WebView provider.
        providePickerResults();
        List<Object> answers = new ArrayList<>();
        // The callback wraps the Uri array as a list so the answers compare with equals; a null
        // answer is stored as null.
        chrome(a).onShowFileChooser(web(a), v -> answers.add(v == null ? null : List.of(v)), CHOOSER);
        // Returning RESULT_OK with data to the started chooser delivers exactly one Uri to the
        // first callback.
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        Uri picked = Uri.parse("content://media/1");
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(List.of(List.of(picked)), answers);

        // Opening a second chooser while one is pending answers the first with null; destroy
        // answers the one still pending with null, so the list ends with two nulls.
        chrome(a).onShowFileChooser(web(a), v -> answers.add(v), CHOOSER);
        chrome(a).onShowFileChooser(web(a), v -> answers.add(v), CHOOSER);
        c.destroy();
        assertEquals(Arrays.asList(List.of(picked), null, null), answers);
    }

    @Test public void videoShowsOnTopDismissesSecondAndClosesOnBack() throws Exception {
        Activity a = StartApp.launch(null).get();
        View video = new View(a);
        int[] hidden = new int[2];
        // Each counter records how many times its custom view's hide callback runs.
        chrome(a).onShowCustomView(video, () -> hidden[0]++);
        // The video sits inside a wrapper added as the root's last child.
        ViewGroup top = (ViewGroup) root(a).getChildAt(root(a).getChildCount() - 1);
        assertSame(video, top.getChildAt(0));
        // A second custom view while one shows is refused by calling its own hide callback at
        // once.
        chrome(a).onShowCustomView(new View(a), () -> hidden[1]++);
        assertEquals(1, hidden[1]);
        // Back closes the video instead of leaving: the first callback runs once, the wrapper is
        // detached from the root, and the activity keeps running.
        a.onBackPressed();
        assertEquals(1, hidden[0]);
        assertNull(video.getParent().getParent());
        assertFalse(a.isFinishing());
    }

    @Test public void backGoesBackThenLeavesAndLifecycleReachesWebView() throws Exception {
        ActivityController<? extends Activity> c = StartApp.launch(null);
        Activity a = c.get();
        WebView web = web(a);
        client(a).onReceivedError(web, req(SitePolicy.HOME, true), null);
        shadowOf(web).setCanGoBack(true);
        // With history, back calls goBack and hides the error panel that the earlier error showed.
        a.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(View.GONE, root(a).getChildAt(2).getVisibility());
        shadowOf(web).setCanGoBack(false);
        // Without history, back finishes the activity.
        a.onBackPressed();
        assertTrue(a.isFinishing());
        // Activity pause, resume and destroy each reach the WebView.
        c.pause().resume();
        assertTrue(shadowOf(web).wasOnPauseCalled() && shadowOf(web).wasOnResumeCalled());
        c.pause().stop().destroy();
        assertTrue(shadowOf(web).wasDestroyCalled());
    }

    /** Plays the WebView provider's part in FileChooserParams.parseResult: the picked file, or null. */
    static void providePickerResults() throws Exception {
        // Whatever method is called, this proxy reads its arguments as (resultCode, intent) the
        // way parseResult gets them: a one-Uri array of the intent's data on RESULT_OK with a
        // non-null intent, otherwise null.
        WebViewFactoryProvider.Statics statics = (WebViewFactoryProvider.Statics) Proxy.newProxyInstance(
            JobsTest.class.getClassLoader(), new Class<?>[] {WebViewFactoryProvider.Statics.class}, (p, m, args) ->
                (int) args[0] == Activity.RESULT_OK && args[1] != null ? new Uri[] {((Intent) args[1]).getData()} : null);
        // Sets WebViewFactory's private static provider by reflection; the outer proxy answers
        // every provider method, getStatics included, with the statics proxy above.
        Field provider = WebViewFactory.class.getDeclaredField("sProviderInstance");
        provider.setAccessible(true);
        provider.set(null, Proxy.newProxyInstance(JobsTest.class.getClassLoader(),
            new Class<?>[] {WebViewFactoryProvider.class}, (p, m, args) -> statics));
    }

    /** A page's file input as the WebView describes it. */
    static final WebChromeClient.FileChooserParams CHOOSER = new WebChromeClient.FileChooserParams() {
        // A single-file open mode, accepting images.
        public int getMode() { return MODE_OPEN; }
        public String[] getAcceptTypes() { return new String[] {"image/*"}; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    };
}
