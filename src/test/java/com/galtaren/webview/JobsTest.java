package com.galtaren.webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/** One test a job of shared/PLAN.md, through MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    static ViewGroup root(Activity a) {
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    static WebView web(Activity a) {
        return (WebView) root(a).getChildAt(0);
    }

    static void idle(Activity a, long ms) {
        shadowOf(a.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test public void startShowsLaunchScreenThenHomeAndRestoresTrustedUrl() throws Exception {
        // Frames no longer move the clock by themselves, so the launch pulse cannot run it past 1.8 s.
        ShadowChoreographer.setPaused(true);
        ActivityController<? extends Activity> c = StartApp.launch(null);
        Activity a = c.get();
        WebView web = web(a);
        assertEquals(SitePolicy.HOME, shadowOf(web).getLastLoadedUrl());
        ViewGroup launch = (ViewGroup) root(a).getChildAt(3);
        ImageView logo = (ImageView) ((ViewGroup) launch.getChildAt(1)).getChildAt(1);
        assertEquals(R.drawable.ic_launcher, shadowOf(logo.getDrawable()).getCreatedFromResId());
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://news.example/a", null);
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://news.example/a");
        idle(a, 1000);
        assertSame(launch, root(a).getChildAt(3));
        idle(a, 1200);
        assertEquals(3, root(a).getChildCount());

        Bundle saved = new Bundle();
        c.saveInstanceState(saved);
        assertEquals("https://news.example/a", shadowOf(web(StartApp.launch(saved).get())).getLastLoadedUrl());
        saved.putString("url", "http://news.example/a");
        assertEquals(SitePolicy.HOME, shadowOf(web(StartApp.launch(saved).get())).getLastLoadedUrl());
    }
}
