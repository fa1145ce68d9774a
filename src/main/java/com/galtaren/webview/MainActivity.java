/*
 * Hosts one full-screen WebView for the news site, with a branded launch screen on top of it and a
 * native error panel that covers it when a main-frame load fails. All navigation, popups and
 * downloads pass through route, handlePopup or openOutside. These use SitePolicy to keep allowed
 * pages in the WebView and send other links to outside apps. The flags failed and ready are set by
 * the page callbacks, showError and retry, and they decide whether the timeout fires and when the
 * launch screen may fade. onCreate stacks the views in a fixed order, bottom to top: WebView,
 * progress bar, error panel, launch screen.
 */
package com.galtaren.webview;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class MainActivity extends Activity {

    /**
     * The accent colour is used for the retry button. NAVY fills the root, the error panel and the
     * launch screen, so the area behind the overlays matches them.
     */
    private static final int RED = Color.rgb(231, 55, 70);
    private static final int NAVY = Color.rgb(6, 22, 49);
    /**
     * Request code that onActivityResult checks before passing a picker result to the pending
     * fileCallback.
     */
    private static final int FILE_REQUEST = 42;

    /**
     * Main-thread handler that runs the load timeout and the delayed hideLaunch calls; onDestroy
     * clears every callback on it at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Becomes null after the renderer process dies or in onDestroy, and retry rebuilds it, so most
     * uses check it for null first.
     */
    private WebView web;
    private FrameLayout root;
    /**
     * Set to null when its fade-out ends; hideLaunch then treats the launch screen as gone.
     */
    private FrameLayout launch;
    private FrameLayout errorPanel;
    /**
     * A non-null videoLayer means a page video is shown full screen; onBackPressed closes it
     * before anything else.
     */
    private FrameLayout videoLayer;
    private WebChromeClient.CustomViewCallback videoCallback;
    private ProgressBar progress;
    private TextView errorTitle;
    private TextView errorBody;
    /**
     * A pending chooser callback must be answered exactly once. It gets null when a newer chooser
     * replaces it, when no picker app exists, or when the activity is destroyed.
     */
    private ValueCallback<Uri[]> fileCallback;
    private ValueAnimator pulse;

    /**
     * failed means the error panel shows for the current load. ready means the load ended either
     * way, which disarms the timeout and lets the launch screen fade.
     */
    private boolean failed = false;
    private boolean ready = false;
    /**
     * Guards the launch fade so it starts only once, however many callers reach hideLaunch.
     */
    private boolean launchHidden = false;
    /**
     * Set in onDestroy so late callbacks stop touching views.
     */
    private boolean destroyed = false;
    /**
     * Uptime at creation; hideLaunch measures the minimum launch display time from it.
     */
    private long started;
    /**
     * Last trusted URL that began loading. It is used by retry, by the browser button and by saved
     * state.
     */
    private String current = SitePolicy.HOME;
    /**
     * Together with externalTime, this drops a second launch of the same URL within 1.2 s.
     */
    private String lastExternal = "";
    private long externalTime = 0L;

    /**
     * Posted for 30 s at each page start. If neither page finish nor an error has set ready by
     * then, it shows the slow-connection message.
     */
    private final Runnable timeout = new Runnable() {
        public void run() {
            if (!destroyed && !ready) {
                showError("Bağlantı uzun sürdü", "İnternet bağlantını kontrol edip yeniden deneyebilirsin.");
            }
        }
    };

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        started = SystemClock.uptimeMillis();
        // From API 28 the window may draw into the display cutout along the short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams p = getWindow().getAttributes();
            p.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(p);
        }
        root = new FrameLayout(this);
        root.setBackgroundColor(NAVY);
        setContentView(root);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Since fullscreen stops the window from fitting system areas, the root is padded at
            // the bottom by the keyboard height while the IME is visible, so the keyboard does not
            // cover the page.
            root.setOnApplyWindowInsetsListener((v, i) -> {
                root.setPadding(0, 0, 0, i.isVisible(WindowInsets.Type.ime()) ? i.getInsets(WindowInsets.Type.ime()).bottom : 0);
                return i;
            });
        }
        // createWeb adds the WebView at index 0, so every overlay added after it draws above it.
        createWeb();
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        // The bar is 2 dp high, pinned to the top.
        root.addView(progress, new FrameLayout.LayoutParams(MATCH_PARENT, dp(2), Gravity.TOP));
        buildError();
        buildLaunch();
        fullscreen();
        // Fallback: after 6.5 s the launch screen fades even if the page never became ready.
        handler.postDelayed(() -> hideLaunch(true), 6500);
        // After recreation the saved URL is used only if it still passes trusted; otherwise HOME
        // loads, as on a first start.
        String first = saved == null ? SitePolicy.HOME : saved.getString("url", SitePolicy.HOME);
        web.loadUrl(SitePolicy.trusted(first) ? first : SitePolicy.HOME);
    }

    /**
     * Builds and configures the WebView and its clients. retry calls it again after the renderer
     * died and web was cleared.
     */
    private void createWeb() {
        web = new WebView(this);
        root.addView(web, 0, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        web.setBackgroundColor(Color.WHITE);
        web.setPadding(0, 0, 0, 0);
        web.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setMediaPlaybackRequiresUserGesture(true);
        // Multiple windows are on so target=_blank links reach onCreateWindow, while scripts
        // cannot open windows by themselves.
        s.setSupportMultipleWindows(true);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        CookieManager.getInstance().setAcceptCookie(true);

        // Downloads never load in the WebView; openOutside drops them unless their scheme is
        // allowed.
        web.setDownloadListener((url, ua, disposition, mime, length) -> openOutside(url));
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                // Subframe navigations stay in their frame; only top-level ones go through route.
                if (!req.isForMainFrame()) return false;
                return route(req.getUrl().toString());
            }
            // Older platform versions call this string overload instead of the request-based one.
            @SuppressWarnings("deprecation")
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return route(url);
            }
            @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
                // Only trusted URLs are remembered, so retry and saved state never return to an
                // outside page.
                if (SitePolicy.trusted(url)) current = url;
                failed = false;
                ready = false;
                if (errorPanel != null) errorPanel.setVisibility(View.GONE);
                if (progress != null) progress.setVisibility(View.VISIBLE);
                handler.removeCallbacks(timeout);
                // Each page start restarts the 30 s timeout, so a redirect chain does not inherit
                // an earlier one.
                handler.postDelayed(timeout, 30000);
            }
            @Override public void onPageFinished(WebView view, String url) {
                handler.removeCallbacks(timeout);
                ready = true;
                if (progress != null) progress.setVisibility(View.GONE);
                // onPageFinished also arrives after a failed load. The panel is cleared and the
                // style injected only when no error was recorded.
                if (!failed) {
                    if (errorPanel != null) errorPanel.setVisibility(View.GONE);
                    if (SitePolicy.trusted(url)) {
                        // Marks the page as running in the app and hides site bars that collide with the native layout.
                        view.evaluateJavascript("(()=>{document.documentElement.classList.add('bhk-native-app');if(!document.getElementById('bhk-native-layout')){let s=document.createElement('style');s.id='bhk-native-layout';" +
                            "s.textContent='html,body{margin-bottom:0!important;padding-bottom:0!important}#wpadminbar{display:none!important}html{margin-top:0!important}';document.head.appendChild(s)}})();", null);
                    }
                }
                // ready is now true, so a non-forced hide is allowed, subject to the 1.8 s
                // minimum.
                hideLaunch(false);
                fullscreen();
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
                // Errors on images, scripts or frames are ignored; only the top-level document
                // shows the panel.
                if (req.isForMainFrame()) showError("Sayfa açılamadı", "İnternet bağlantını kontrol edip yeniden dene.");
            }
            @Override public void onReceivedHttpError(WebView view, WebResourceRequest req, WebResourceResponse res) {
                // Only main-frame responses with status 400 or higher show the panel, and 403 gets
                // its own title and text.
                if (req.isForMainFrame() && res.getStatusCode() >= 400) {
                    int status = res.getStatusCode();
                    showError(status == 403 ? "Erişim reddedildi · 403" : "Sayfa açılamadı · " + status,
                        status == 403 ? "Sunucu bu isteğe izin vermedi. Yeniden deneyebilir veya tarayıcıda açabilirsin. Tekrarlanırsa hosting erişim kayıtları incelenmeli." : "Haber şu anda yüklenemedi. Yeniden deneyebilirsin.");
                }
            }
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling rejects the load instead of going ahead over a certificate that
                // failed to verify. Only the site's own URLs show the panel, so a failing
                // sub-resource from another host does not cover a page that loaded.
                handler.cancel();
                if (SitePolicy.trusted(error.getUrl())) showError("Güvenli bağlantı kurulamadı", "Sitenin HTTPS sertifikası doğrulanamadı. Daha sonra tekrar dene.");
            }
            @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Returning true after removing and destroying the dead WebView keeps the app
                // process alive. web becomes null so that retry builds a new one.
                root.removeView(view); view.destroy(); web = null;
                showError("Sayfayı yeniden aç", "WebView durduruldu. Yeniden dene düğmesiyle devam edebilirsin.");
                return true;
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int value) {
                if (progress != null) { progress.setProgress(value); if (value >= 100) progress.setVisibility(View.GONE); }
            }
            @Override public boolean onCreateWindow(WebView view, boolean dialog, boolean gesture, Message result) {
                // Windows opened without a user gesture are refused. For the others, a WebView
                // that is never shown is handed back; its first navigation carries the target URL,
                // which handlePopup routes before the popup is destroyed.
                if (!gesture) return false;
                WebView popup = new WebView(MainActivity.this);
                popup.setWebViewClient(new WebViewClient() {
                    @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                        handlePopup(r.getUrl().toString()); v.destroy(); return true;
                    }
                    @SuppressWarnings("deprecation")
                    @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
                        handlePopup(url); v.destroy(); return true;
                    }
                });
                ((WebView.WebViewTransport) result.obj).setWebView(popup);
                result.sendToTarget();
                return true;
            }
            @Override public void onShowCustomView(View view, CustomViewCallback callback) {
                // Only one custom view is allowed at a time, so a second request is dismissed at
                // once through its own callback.
                if (videoLayer != null) { callback.onCustomViewHidden(); return; }
                videoCallback = callback;
                videoLayer = new FrameLayout(MainActivity.this);
                videoLayer.setBackgroundColor(Color.BLACK);
                videoLayer.addView(view, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
                root.addView(videoLayer, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
                fullscreen();
            }
            @Override public void onHideCustomView() { closeVideo(); }
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // A chooser still waiting is answered with null before the new callback replaces
                // it.
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = callback;
                try {
                    startActivityForResult(Intent.createChooser(params.createIntent(), "Dosya seç"), FILE_REQUEST);
                } catch (ActivityNotFoundException e) { fileCallback.onReceiveValue(null); fileCallback = null; }
                // Returning true tells the WebView that this activity now owns the callback.
                return true;
            }
        });
    }

    private boolean route(String url) {
        if ("about:blank".equals(url)) return false;
        if (SitePolicy.trusted(url) && !SitePolicy.download(url)) return false;
        openOutside(url);
        return true;
    }

    /**
     * A trusted page from a popup loads in the main WebView. Anything else goes to an outside app,
     * as route does.
     */
    private void handlePopup(String url) {
        if (SitePolicy.trusted(url) && !SitePolicy.download(url)) {
            if (web != null) web.loadUrl(url);
        } else openOutside(url);
    }

    private void openOutside(String url) {
        // URLs whose scheme is not in SitePolicy.external are dropped without any message, so they
        // never start an activity.
        if (!SitePolicy.external(url)) return;
        long now = SystemClock.uptimeMillis();
        // The same URL again within 1200 ms is ignored. A repeat 500 ms later stops here; one 1300
        // ms later launches again.
        if (url.equals(lastExternal) && now - externalTime < 1200) return;
        lastExternal = url;
        externalTime = now;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // Shown when no installed app can handle the URL.
            new AlertDialog.Builder(this)
                .setTitle("Bağlantı açılamadı")
                .setMessage("Bu bağlantı için uygun bir uygulama bulunamadı.")
                .setPositiveButton("Tamam", null)
                .show();
        }
    }

    /**
     * Added after the progress bar and before the launch screen, so the launch screen covers it
     * until hidden; it starts hidden.
     */
    private void buildError() {
        errorPanel = new FrameLayout(this);
        errorPanel.setBackgroundColor(NAVY);
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setGravity(Gravity.CENTER);
        l.setPadding(dp(26), dp(20), dp(26), dp(20));
        errorTitle = text("Sayfa açılamadı", 23, Color.WHITE, true);
        errorBody = text("Yeniden deneyebilirsin.", 15, Color.rgb(190, 209, 231), false);
        errorBody.setLineSpacing(dp(4), 1f);
        LinearLayout.LayoutParams bodyP = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); bodyP.topMargin = dp(14);
        l.addView(errorTitle); l.addView(errorBody, bodyP);
        Button retry = new Button(this); retry.setText("Yeniden dene"); retry.setTextColor(Color.WHITE);
        retry.setAllCaps(false); retry.setBackground(shape(RED, 14));
        retry.setOnClickListener(v -> retry());
        LinearLayout.LayoutParams retryP = new LinearLayout.LayoutParams(MATCH_PARENT, dp(50)); retryP.topMargin = dp(25);
        l.addView(retry, retryP);
        Button open = new Button(this); open.setText("Tarayıcıda aç ↗"); open.setTextColor(Color.rgb(150, 220, 230));
        open.setAllCaps(false); open.setBackgroundColor(Color.TRANSPARENT);
        // Opens the last trusted page outside; openOutside still applies its scheme and repeat
        // checks.
        open.setOnClickListener(v -> openOutside(current));
        l.addView(open, new LinearLayout.LayoutParams(MATCH_PARENT, dp(50)));
        errorPanel.addView(l, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER));
        root.addView(errorPanel, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        errorPanel.setVisibility(View.GONE);
    }

    /**
     * Sets both flags, because the load is over: the timeout is cancelled and the launch screen
     * may fade to show the panel. Does nothing after onDestroy.
     */
    private void showError(String title, String body) {
        if (destroyed) return;
        handler.removeCallbacks(timeout);
        failed = true; ready = true;
        errorTitle.setText(title); errorBody.setText(body); errorPanel.setVisibility(View.VISIBLE);
        if (progress != null) progress.setVisibility(View.GONE);
        hideLaunch(false);
    }

    /**
     * Resets both flags before loading so the new load starts clean. It rebuilds the WebView if it
     * was lost and sets LOAD_NO_CACHE, which stays in effect for later loads.
     */
    private void retry() {
        failed = false; ready = false; errorPanel.setVisibility(View.GONE);
        if (web == null) createWeb();
        web.clearCache(false);
        web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        web.loadUrl(SitePolicy.trusted(current) ? current : SitePolicy.HOME);
        fullscreen();
    }

    private void buildLaunch() {
        launch = new FrameLayout(this); launch.setBackgroundColor(NAVY);
        View ring = new View(this);
        // A 200 dp corner radius on a 310 dp square draws a circle. Alpha 51 of 255 gives a faint
        // stroke.
        GradientDrawable r = shape(Color.TRANSPARENT, 200); r.setStroke(dp(1), Color.argb(51, 108, 173, 191));
        ring.setBackground(r);
        launch.addView(ring, new FrameLayout.LayoutParams(dp(310), dp(310), Gravity.CENTER));
        LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); l.setGravity(Gravity.CENTER);
        l.setPadding(dp(20), 0, dp(20), 0);
        TextView city = text("BURSA'NIN GÜNDEMİ", 10, Color.rgb(146, 200, 216), true); city.setLetterSpacing(.20f);
        l.addView(city);
        ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.ic_launcher);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams logoP = new LinearLayout.LayoutParams(dp(90), dp(90)); logoP.topMargin = dp(25); logoP.bottomMargin = dp(22);
        l.addView(logo, logoP);
        l.addView(text("Kent Gazetesi", 32, Color.WHITE, true));
        l.addView(text("Örnek", 43, Color.rgb(241, 102, 112), true));
        TextView tag = text("Şehrin haberi, senin keyfin.", 14, Color.rgb(195, 211, 231), false);
        LinearLayout.LayoutParams tagP = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); tagP.topMargin = dp(18);
        l.addView(tag, tagP);
        launch.addView(l, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER));
        TextView loading = text("Haberler hazırlanıyor…", 12, Color.rgb(161, 183, 210), false);
        FrameLayout.LayoutParams loadingP = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM);
        loadingP.bottomMargin = dp(45); launch.addView(loading, loadingP);
        root.addView(launch, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Animations run only when the system allows them; before API 26 that check does not
        // exist, so they always run.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ValueAnimator.areAnimatorsEnabled()) {
            l.setAlpha(0f); l.setTranslationY(dp(18));
            l.animate().alpha(1f).translationY(0).setDuration(700).start();
            pulse = ValueAnimator.ofFloat(0f, 1f); pulse.setDuration(1800); pulse.setRepeatCount(ValueAnimator.INFINITE); pulse.setRepeatMode(ValueAnimator.REVERSE);
            pulse.addUpdateListener(a -> {
                float v = (float) a.getAnimatedValue();
                // v goes from 0 to 1 and back over 1.8 s each way, so the scale runs 1.00 to 1.12
                // and the alpha .35 to 1.0.
                float s = 1f + v * .12f; ring.setScaleX(s); ring.setScaleY(s); ring.setAlpha(.35f + v * .65f);
            });
            pulse.start();
        }
    }

    /**
     * force is true only for the 6.5 s fallback and hides the screen even before the page is
     * ready. Without force, it waits for ready.
     */
    private void hideLaunch(boolean force) {
        if (launchHidden || launch == null) return;
        // The launch screen stays up for at least 1.8 s after start.
        long left = 1800 - (SystemClock.uptimeMillis() - started);
        // When called too early it reposts itself for the time left. A call 500 ms after start
        // tries again 1300 ms later with the same force.
        if (left > 0) { handler.postDelayed(() -> hideLaunch(force), left); return; }
        // A non-forced call before ready just returns; onPageFinished or showError calls again
        // later.
        if (!force && !ready) return;
        // launchHidden is set before the fade starts, so calls during the 300 ms fade return
        // early.
        launchHidden = true; if (pulse != null) pulse.cancel();
        launch.animate().alpha(0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator a) { root.removeView(launch); launch = null; }
        }).start();
    }

    /**
     * Removes the layer first, then tells the WebView through its callback that the custom view is
     * gone.
     */
    private void closeVideo() {
        if (videoLayer == null) return;
        root.removeView(videoLayer); videoLayer = null;
        if (videoCallback != null) { videoCallback.onCustomViewHidden(); videoCallback = null; }
        fullscreen();
    }

    private GradientDrawable shape(int color, float radius) {
        GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius)); return d;
    }

    private TextView text(String value, int sp, int color, boolean bold) {
        TextView t = new TextView(this); t.setText(value); t.setTextColor(color); t.setTextSize(sp); t.setGravity(Gravity.CENTER);
        if (bold) t.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return t;
    }

    /**
     * Rounds to the nearest pixel. At density 2.75, 2 dp gives 5.5 + .5, which becomes 6 px.
     */
    private int dp(float v) {
        return (int) (v * getResources().getDisplayMetrics().density + .5f);
    }

    /**
     * Hides the status and navigation bars, which come back briefly on a swipe. It is applied
     * again on focus, resume, page finish and video changes, because the system can show the bars
     * again.
     */
    private void fullscreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController c = getWindow().getInsetsController();
            if (c != null) { c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE); c.hide(WindowInsets.Type.systemBars()); }
        } else getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); if (hasFocus) fullscreen(); }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == FILE_REQUEST && fileCallback != null) {
            // parseResult turns a cancelled or empty result into null, which still completes the
            // callback.
            fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result, data));
            fileCallback = null;
        }
    }

    @Override public void onBackPressed() {
        // Back closes a video first. Otherwise it steps back in history and clears the error state
        // so the earlier page shows. Only then does it leave the activity.
        if (videoLayer != null) closeVideo();
        else if (web != null && web.canGoBack()) { failed = false; errorPanel.setVisibility(View.GONE); web.goBack(); }
        else super.onBackPressed();
    }

    @Override protected void onSaveInstanceState(Bundle out) { out.putString("url", current); super.onSaveInstanceState(out); }
    @Override protected void onPause() { if (web != null) web.onPause(); super.onPause(); }
    @Override protected void onResume() { super.onResume(); if (web != null) web.onResume(); fullscreen(); }

    /**
     * destroyed is set first so that a pending timeout or showError does nothing. Then the handler
     * is cleared, any waiting chooser gets null, and the WebView is removed and destroyed.
     */
    @Override protected void onDestroy() {
        destroyed = true; handler.removeCallbacksAndMessages(null); if (pulse != null) pulse.cancel();
        if (fileCallback != null) fileCallback.onReceiveValue(null);
        if (web != null) { root.removeView(web); web.destroy(); web = null; }
        super.onDestroy();
    }
}
