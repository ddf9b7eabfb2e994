/*
 * Shows web content in a WebView and sends each navigation through a scheme router that either
 * lets the WebView load the URL or hands it to another app. onCreate loads one of three things: an
 * asset page named by a launch extra, the saved WebView state, or a configured start URL.
 * WebClient tracks loading for the refresh menu spinner and records the last page URL. When that
 * page fails, WebClient swaps in about:blank and offers a retry dialog. ChromeClient grants
 * database quota and turns geolocation prompts into runtime permission requests with code 1, which
 * onRequestPermissionsResult completes. The fields lastUri, lastPageUrl, resumed and the pending
 * location callback are shared between these paths.
 */
package com.mivorio.dev453956.app1042916;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website785803 extends MivorioActivity {
    WebView webView;
    MenuItem refreshItem;

    /**
     * Requested together under request code 1; onRequestPermissionsResult treats the grant as
     * valid only if every entry is granted.
     */
    private static String [] locationPermissions = new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION };
    private static NavigationHelper helper = new NavigationHelper();

    /**
     * While false, sms and smsto links go to openExternalIntent, and other unmatched URLs fall to
     * the final branch of handleUrlScheme instead of the custom-scheme branch.
     */
    private int savedIndex = -1;
    private boolean handleCustomSchemes = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu created mid-load still shows
     * the spinner.
     */
    private boolean loadingPage = false;
    /**
     * -1 means no ad id fetched yet; onCreate fills it only in that case.
     */
    int adId = -1;
    /**
     * While false, onCreate leaves WebView geolocation off and every location prompt is denied at
     * once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and wide viewport together.
     */
    private boolean zoomEnabled = true;
    /**
     * Last non-blank URL whose load started; used by refresh, by retry and to tell main-page
     * errors from other failures.
     */
    private String lastPageUrl;
    private boolean resumed;
    /**
     * Pending geolocation prompt, stored while a runtime permission request is outstanding and
     * cleared once the result arrives.
     */
    private GeolocationPermissions.Callback locationCallback = null;
    private String locationOrigin = null;

    // Calls a no-argument WebView method by reflection, ignoring it if unavailable.
    private void invokeWebViewMethod(String name) {
        // webView becomes null after onRenderProcessGone, so lifecycle calls made after that do
        // nothing.
        if(webView != null) {
            try {
                // Any lookup or invocation failure is swallowed, so a missing method leaves the
                // call a no-op.
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    // Checks that a navigation URL resolves to a page inside this activity's asset folder.
    private static boolean isAssetPage(String dest) {
        final Uri uri = Uri.parse(dest);
        final String path = uri.getPath();
        if (path == null || !"file".equals(uri.getScheme())
                || !path.startsWith("/android_asset/Website785803")) {
            return false;
        }
        // Backslashes are turned into slashes first, so a "..\" sequence still shows up as a ".."
        // segment.
        for (String segment : path.replace('\\', '/').split("/")) {
            if ("..".equals(segment)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Replaces the refresh icon with a progress view; onPageFinished restores the icon by clearing
     * the action view.
     */
    protected final void startRefreshing() {
        if(refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(Website785803.this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website785803_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The ad id is fetched at most once per instance.
        if(adId == -1) {
            adId = AdIdProvider.getAdId(this);
        }

        setToolbarTitle(R.string.Website785803_activity_title);

        // The CookieSyncManager instance must exist before onPause, onResume and onPageFinished
        // call getInstance().
        CookieSyncManager.createInstance(this);
        webView = findViewById(R.id.webView1);

        // Both clients are attached before any loadUrl, so the first navigation already goes
        // through handleUrlScheme and the error handling.
        webView.setWebChromeClient(new ChromeClient());

        if(geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new Website785803.WebClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        final String dbPath = "/data/data/" + getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(dbPath);
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed content mode and third-party cookies are set only on API 21 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if(android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons are always hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are not saved by the WebView; they are offered to any app that can view the
        // URL with that MIME type, falling back to IntentHelper.openUrl when none matches.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                final Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(viewIntent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String nav = "";
        Intent launchIntent = getIntent();
        if(launchIntent != null) {
            nav = launchIntent.getStringExtra("com.mivorio.dev453956.app1042916.NAVIGATION_PAGE");
        }
        if(nav != null && !nav.equals("") && isAssetPage("file:///android_asset/Website785803" + nav)) {
            String dest = "file:///android_asset/Website785803";
            dest = dest + nav;
            webView.loadUrl(dest);
        } else {
            // Saved state is restored only when no valid page extra was given; otherwise the extra
            // wins over the saved history.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                String url = getString(R.string.Website785803_webview_content);
                webView.loadUrl(url);
            }
        }

        layoutAds();
    }

    /**
     * Records the target in lastUri before trying, so an about:blank replay can resend it. Any
     * exception ends in a toast unless errorMessage is 0. The boolean return is ignored by every
     * caller here.
     */
    private boolean startIntentActivity(String action, Uri destination, int errorMessage) {
        lastUri = destination.toString();
        try {
            final Intent intent = new Intent(action, destination);
            startActivity(intent);
            return true;
        } catch (Exception e) {
            if (errorMessage != 0) {
                Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
            }
        }
        return false;
    }

    /**
     * Like startIntentActivity, but IntentHelper builds the intent from the scheme and failures
     * always show the generic no-app toast.
     */
    private boolean openExternalIntent(Uri uri, String scheme) {
        lastUri = uri.toString();
        try {
            Intent intent = IntentHelper.createIntent(uri, scheme);
            startActivity(intent);
            return true;
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    private void layoutAds() {
        final LinearLayout linearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(Website785803.this, linearLayout, AdPlacement.Placement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so WebClient can show and clear the spinner on this item.
        refreshItem = menu.findItem(R.id.refresh);
        if(loadingPage) {
            startRefreshing();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Reloads lastPageUrl rather than calling reload(), because after an error the
                    // view shows about:blank and reload() would reload only that.
                    if(lastPageUrl != null) {
                        webView.loadUrl(lastPageUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Returns true when the WebView must not load the URL itself and false to let it load. Branch
     * order matters: app links are checked first, then the fixed schemes, then custom handling,
     * then the default branch.
     */
    private boolean handleUrlScheme(WebView view, Uri uri) {
        final String scheme = uri.getScheme();
        final String url = uri.toString();

        // An app link is consumed even if it fails to open; the user gets a toast instead of the
        // link loading in the WebView.
        if(UriUtils.isAppLink(uri)) {
            if (!IntentHelper.handleAppLink(Website785803.this, uri)) {
                Toast.makeText(
                        getApplicationContext(),
                        getString(R.string.failed_to_open_url,
                                UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
            }

            lastUri = uri.toString();
            return true;
        } else if ("tel".equals(scheme)) {
            // Phone URIs are normalized and then sent to the dialer with ACTION_DIAL, so the
            // number is shown rather than called.
            startIntentActivity(Intent.ACTION_DIAL,
                    IntentFactory.rewriteUri(UriUtils.normalizePhoneUri(uri), 5432),
                    R.string.dialer_not_available);
            return true;
        } else if (!handleCustomSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
            openExternalIntent(IntentFactory.rewriteUri(uri, 5432), scheme);
            return true;
        } else if ("mailto".equals(scheme)) {
            startIntentActivity(Intent.ACTION_VIEW,
                    IntentFactory.rewriteUri(uri, 5418),
                    R.string.no_email_clients_configured);
            return true;
        } else if ("geo".equals(scheme)) {
            startIntentActivity(Intent.ACTION_VIEW,
                    IntentFactory.rewriteUri(uri, 5418),
                    R.string.no_app_found_to_open_map_location);
            return true;
        } else if ("market".equals(scheme)) {
            startIntentActivity(Intent.ACTION_VIEW,
                    IntentFactory.rewriteUri(uri, 5432),
                    R.string.no_app_found_to_open_market_link);
            return true;
        } else if ("vnd.youtube".equals(scheme)) {
            startIntentActivity(Intent.ACTION_VIEW,
                    IntentFactory.rewriteUri(uri, 5383),
                    R.string.no_app_found_to_open_url);
            return true;
        } else if (handleCustomSchemes) {
            Uri newUri = null;
            String newUriString = null;
            try {
                // Web links stay in the WebView; any other URI is resolved by IntentFactory and
                // opened outside the app.
                if(UriUtils.isWebLink(uri)) {
                    lastUri = url;
                    return false;
                }
                newUri = IntentFactory.resolveUri(uri);
                newUriString = newUri.toString();
                try {
                    IntentHelper.openUrl(view.getContext(), newUriString);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                }
                lastUri = newUriString;
                return true;
            } catch (Exception e) {
                if(UriUtils.isWebLink(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.shortenDisplayUrl(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                } else if(newUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(newUri)), Toast.LENGTH_SHORT).show();
                    lastUri = newUriString;
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUri = url;
                return true;
            }
        } else {
            // This internal asset URL is always left to the WebView.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                Uri lastParsedUri = Uri.parse(lastUri);
                boolean canHandle = false;
                if(lastParsedUri != null) {
                    final String lastUriScheme = lastParsedUri.getScheme();
                    if(    "mivorio".equals(lastUriScheme)
                            || "tel".equals((lastUriScheme))
                            || "mailto".equals((lastUriScheme))
                            || "geo".equals((lastUriScheme))
                            || "market".equals((lastUriScheme))
                            || "vnd.youtube".equals((lastUriScheme))
                            || "sms".equals((lastUriScheme))
                            || "smsto".equals((lastUriScheme))) {
                        canHandle = true;
                    }
                }
                if(canHandle) {
                    handleUrlScheme(view, lastParsedUri);
                    return true;
                } else {
                    view.loadUrl(lastUri);
                    return true;
                }
            } else {
                // Any other URL is recorded and loaded normally.
                lastUri = url;
                return false;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a pending prompt is handled here; all other results go to the
        // superclass.
        if(requestCode != 1 || locationCallback == null || locationOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        boolean hasPermission = true;
        // An empty result array, as from an interrupted request, counts as denied, and one denied
        // entry is enough to deny.
        if(grantResults.length > 0) {
            for(int grantResult : grantResults) {
                if(grantResult != PackageManager.PERMISSION_GRANTED) {
                    hasPermission = false;
                    break;
                }
            }
        } else {
            hasPermission = false;
        }

        // The third argument false means the WebView does not remember the decision. The pending
        // fields are cleared so a later result cannot reach this prompt again.
        locationCallback.invoke(locationOrigin, hasPermission, false);
        locationCallback = null;
        locationOrigin = null;
    }

    /**
     * Starts empty and is updated by every routing decision in handleUrlScheme.
     */
    String lastUri = "";
    private final class WebClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so the error page never replaces the URL that refresh and
            // retry reload.
            if(!url.equals("about:blank")) {
                lastPageUrl = url;
            }
            loadingPage = true;
            startRefreshing();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loadingPage = false;
            if(refreshItem != null) {
                MenuItemCompat.setActionView(refreshItem, null);
            }
            // Cookies are flushed after every finished page.
            CookieSyncManager.getInstance().sync();

            // Clearing history on the blank page makes canGoBack false, so the back key leaves the
            // activity instead of returning to the failed state.
            if(url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // Null or empty URLs are consumed without loading.
            if (url == null || url.equals("")) {
                lastUri = url;
                return true;
            }
            return handleUrlScheme(view, Uri.parse(url));
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showConnectionError(view, failingUrl);
        }

        private void showConnectionError(final WebView view, String url) {
            // Only failures of the current main page react; a failed image or script has a
            // different URL and is ignored.
            if(lastPageUrl == null || !lastPageUrl.equals(url)) {
                return;
            }

            // The blank page is loaded even when no dialog follows; the dialog appears only while
            // the activity is resumed and not finishing.
            view.loadUrl("about:blank");
            if(!resumed || isFinishing()) {
                return;
            }

            final AlertDialog.Builder builder = new AlertDialog.Builder(Website785803.this);
            builder.setTitle("No Internet connection");
            builder.setMessage("Please check your connection and try again.");
            // Retry loads lastPageUrl, which still holds the failed page because about:blank is
            // never recorded.
            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(lastPageUrl != null) {
                        view.loadUrl(lastPageUrl);
                    }
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }

        @TargetApi(24)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // The API 23+ error callback takes the same path as the legacy one, keyed by the
            // request URL.
            showConnectionError(view, request.getUrl().toString());
        }

        @Override
        public void onLoadResource(WebView view, final String url) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Destroys and drops the dead WebView. Returning true tells the system the app has handled
         * the crash, and later null checks on webView make other calls skip it.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if(webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request-based override routes through the same scheme handling as the string
            // version.
            return handleUrlScheme(view, request.getUrl());
        }
    }

    private final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(
                String url,
                String databaseIdentifier,
                long currentQuota,
                long estimatedSize,
                long totalUsedQuota,
                WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, e.g. an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if(!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // When both location permissions are already held, the origin is allowed without
            // asking.
            if(ContextCompat.checkSelfPermission(Website785803.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(Website785803.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {
                callback.invoke(origin, true, false);
                return;
            } else {
                // The callback is stored before requesting so onRequestPermissionsResult can
                // answer it later.
                locationCallback = callback;
                locationOrigin = origin;
                // Without a rationale to show, the permissions are requested at once; otherwise a
                // dialog explains first, OK requests them, and Cancel or dismissing denies the
                // origin.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(Website785803.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(Website785803.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    ActivityCompat.requestPermissions(Website785803.this, locationPermissions, 1);
                } else {
                    String message = getString(R.string.location_permission_request);

                    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Website785803.this, locationPermissions, 1);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    locationCallback.invoke(locationOrigin, false, false);
                                    break;
                            }
                        }
                    };
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            locationCallback.invoke(locationOrigin, false, false);
                        }
                    };
                    new AlertDialog.Builder(Website785803.this)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, clickListener)
                            .setNegativeButton(android.R.string.cancel, clickListener)
                            .setOnCancelListener(cancelListener)
                            .create()
                            .show();
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        // Supplies the layout that holds R.id.webView1 and R.id.contentAdLayout, which onCreate
        // looks up.
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // The saved history is restored by onCreate only when no page extra is supplied.
            webView.saveState(outState);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView and cookie syncing; clearing resumed stops connection error dialogs
        // while in the background.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key steps through WebView history first and reaches the activity only when
        // there is none.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && (webView.canGoBack())) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // A delayed ad load re-runs the content ad placement.
        layoutAds();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
