/*
 * Checks both website screens: loading the bundled start page, refresh while a page is loading,
 * sending tel: and mailto: links to other apps, retrying after a failed load, opening a page named
 * by an extra, and surviving a lost render process. Each screen's name is also the asset folder
 * that holds its pages.
 */
package com.mivorio.dev453956.app1042916;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
    /**
     * The screens read this extra as a path inside their asset folder.
     */
    private static final String NAVIGATION_PAGE = "com.mivorio.dev453956.app1042916.NAVIGATION_PAGE";

    @Test
    public void eachWebsiteLoadsRefreshesHandsOutLinksAndRetriesAfterAnError() throws Exception {
        checkWebsite(Website785803.class, "Website785803");
        checkWebsite(Website785805.class, "Website785805");
    }

    @Test
    public void afterTheRenderProcessIsGoneBackAndSavingStateDoNotCrashAndTheScreenStateIsSaved() {
        for (Class<? extends Activity> screen : Arrays.asList(Website785803.class, Website785805.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
            WebView webView = controller.get().findViewById(R.id.webView1);
            // The detail argument is null here, so the screen's handling of a lost render process
            // cannot rely on it.
            shadowOf(webView).getWebViewClient().onRenderProcessGone(webView, null);
            // onKeyDown is called directly, not dispatched through the window, after the render
            // process is gone.
            controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            Bundle saved = new Bundle();
            controller.saveInstanceState(saved);
            // That key is present only once the window's view hierarchy state has been written
            // into the bundle.
            assertTrue(saved.containsKey("android:viewHierarchyState"));
        }
    }

    private void checkWebsite(Class<? extends Activity> screen, String name) throws Exception {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        WebView webView = activity.findViewById(R.id.webView1);
        ShadowWebView shadow = shadowOf(webView);
        String start = "file:///android_asset/" + name + "/index.html";
        assertEquals(start, shadow.getLastLoadedUrl());
        // Opening the asset throws if the file is not bundled, so this proves the loaded page
        // exists.
        activity.getAssets().open(name + "/index.html").close();

        // The page loads with the progress on the refresh item; Refresh loads it again.
        WebViewClient client = shadow.getWebViewClient();
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        client.onPageStarted(webView, start, null);
        // While a page loads the refresh item shows a progress action view, and it is cleared when
        // loading finishes.
        assertNotNull(refresh.getActionView());
        client.onPageFinished(webView, start);
        assertNull(refresh.getActionView());
        // Loading about:blank first means the URL check after Refresh shows a new load of the
        // start page rather than the one left over.
        webView.loadUrl("about:blank");
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertEquals(start, shadow.getLastLoadedUrl());

        // tel: goes to the dialer, mailto: to a mail app, a web link stays in the view.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+15550100"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550100", dial.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:info@example.com"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:info@example.com", mail.getDataString());
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://127.0.0.1/page.html"));
        // null means the web link started no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A failed main-frame load shows the dialog; Retry loads the page again.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", start);
        // The error page is replaced by a blank page.
        assertEquals("about:blank", shadow.getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("No Internet connection",
                ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the work the Retry click posted run before the URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(start, shadow.getLastLoadedUrl());

        // NAVIGATION_PAGE opens a bundled page.
        Intent page = new Intent().putExtra(NAVIGATION_PAGE, "/about.html");
        Activity opened = Robolectric.buildActivity(screen, page).setup().get();
        String about = "file:///android_asset/" + name + "/about.html";
        assertEquals(about, shadowOf((WebView) opened.findViewById(R.id.webView1)).getLastLoadedUrl());
        opened.getAssets().open(name + "/about.html").close();
    }
}
