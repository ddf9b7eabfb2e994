/*
 * Hosts one embedded WebView screen that opens a bundled asset page, a restored session or a
 * default URL, keeping web pages inside the view while handing phone, mail, map, store, SMS and
 * video links to other apps. onCreate configures the view and attaches ChromeClient for storage
 * quota and location prompts and UrlClient for navigation, errors and load progress. The clients
 * share the activity's fields: pageUrl and loading drive the refresh menu item, resumed gates
 * error dialogs, and pendingGeoCallback with pendingGeoOrigin carry a location prompt across the
 * runtime permission request until onRequestPermissionsResult answers it. Pause and resume are
 * forwarded to the view and switch cookie syncing off and on.
 */
package com.mivorio.dev453956.app1042916;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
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

/**
 * Most overrides here only supply fixed answers (titles, layout, toolbar and window settings) to
 * the base activity; the real work is in onCreate and the two inner clients.
 */
public class Website785805 extends MivorioActivity {

    /**
     * Set in onCreate and nulled by UrlClient.onRenderProcessGone, so every later use checks it
     * for null first.
     */
    WebView webView;

    /**
     * Null until onCreateOptionsMenu runs; updateRefreshIcon and onPageFinished skip it while
     * null.
     */
    MenuItem refreshItem;

    /**
     * -1 means not yet fetched; onCreate asks AdIdProvider only while it still holds -1.
     */
    int adId = -1;

    private int lastErrorCode = -1;
    /**
     * Last main-frame URL that started loading, never about:blank; refresh and the error dialog's
     * Retry reload it, and showConnectionError compares failures against it.
     */
    private String pageUrl;

    /**
     * True between onResume and onPause; showConnectionError shows its dialog only while this is
     * true.
     */
    private boolean resumed;

    /**
     * When true, handleUrl sends non-web links out through IntentFactory.resolveUri instead of the
     * per-scheme branches for SMS; it starts false and nothing in this class changes it.
     */
    private boolean externalLinks = false;

    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu created mid-load can still
     * show the spinner.
     */
    private boolean loading = false;

    /**
     * Read in onCreate to enable geolocation in the view and in ChromeClient to decide whether to
     * grant location at all.
     */
    private boolean geolocationEnabled = false;

    private boolean zoomEnabled = true;

    /**
     * Callback and origin of a location prompt waiting on the runtime permission result; both are
     * set together and cleared together in onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Both location permissions are requested together with request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    private static boolean isAssetPage(String url) {
        String path = Uri.parse(url).getPath();
        if (path == null) {
            return false;
        }
        for (String segment : path.split("[/\\\\]")) {
            if (segment.equals("..")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Calls a public no-argument WebView method by name through reflection and ignores lookup,
     * access and invocation failures, so a missing method is a silent no-op; it also does nothing
     * once the view has been destroyed.
     */
    private void invokeWebView(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            }
            catch (NoSuchMethodException e) {
            }
            catch (IllegalAccessException e) {
            }
            catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Swaps the refresh item's icon for the refresh_progress layout; onPageFinished sets the
     * action view back to null to restore the icon.
     */
    protected final void updateRefreshIcon() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website785805_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private static MivorioActivity.NavigationHelper reachabilityChecker = new MivorioActivity.NavigationHelper();

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // adId starts at -1, so the lookup runs on each new instance; the guard only matters if
        // something assigns it earlier.
        if (adId == -1) {
            adId = AdIdProvider.getAdId(this);
        }

        setToolbarTitle(R.string.Website785805_activity_title);

        // The CookieSyncManager instance must exist before onPause, onResume and onPageFinished
        // call getInstance on it.
        CookieSyncManager.createInstance(this);

        webView = ((WebView)findViewById(R.id.webView1));
        webView.setWebChromeClient(new ChromeClient());

        if (this.geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new UrlClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(this.zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        webView.getSettings().setUseWideViewPort(this.zoomEnabled);

        // Downloads are not saved by the view; the URL is offered to any app that handles the MIME
        // type, falling back to IntentHelper.openUrl when none does.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(viewIntent);
                }
                catch (ActivityNotFoundException e) {
                    // No activity is available for handling this MIME type
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // Get any launch intent parameters
        String launchUrl = "";
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // getStringExtra returns null when the extra is absent, which the next check treats
            // like an empty string.
            launchUrl = launchIntent.getStringExtra("com.mivorio.dev453956.app1042916.NAVIGATION_PAGE");
        }

        if (launchUrl != null && !launchUrl.equals("")
                && isAssetPage("file:///android_asset/Website785805" + launchUrl)) {
            String url = "file:///android_asset/Website785805" + launchUrl;
            webView.loadUrl(url);
        }
        else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        }
        else {
            webView.loadUrl(getString(R.string.Website785805_webview_content));
        }

        // Setup ad if configured
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdPlacement.Placement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // The item is looked up on each menu creation so the spinner logic always works on the
        // current menu.
        refreshItem = menu.findItem(R.id.refresh);

        // We've already started a refresh
        if (loading) {
            // onPageStarted may have run before the menu existed, when updateRefreshIcon had no
            // item to change, so the spinner is applied here.
            updateRefreshIcon();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Setup ad if configured
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdPlacement.Placement.CONTENT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    if (pageUrl != null) {
                        // pageUrl is preferred over reload because after a connection error the
                        // view shows about:blank, and reload would only reload that blank page.
                        webView.loadUrl(pageUrl);
                    }
                    else {
                        webView.reload();
                    }
                }
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pause and resume are forwarded to the view by name, and cookie syncing stops while the
        // screen is not visible.
        invokeWebView("onPause");
        CookieSyncManager.getInstance().stopSync();

        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if ((requestCode == 1) && (pendingGeoCallback != null) && (pendingGeoOrigin != null)) {
            // An empty result array, as when the request is interrupted, counts as denied;
            // otherwise every entry must be granted.
            boolean allGranted = grantResults.length > 0;
            if (grantResults.length > 0) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
            }

            // The origin is granted or refused for this prompt only, since retain is false, and
            // the pending pair is cleared so a later result with code 1 is passed to the base
            // class.
            pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);

            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Mirrors onPause: resumes the view, restarts cookie syncing and lets error dialogs show
        // again.
        invokeWebView("onResume");
        CookieSyncManager.getInstance().startSync();

        resumed = true;

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The WebView state is stored with the activity's own. onCreate restores it when no launch
        // page is given.
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Saved after the base state so onCreate's restoreState can rebuild the page history
            // when no launch page is given.
            webView.saveState(outState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Answers storage quota requests and location prompts from pages.
     */
    private final class ChromeClient extends WebChromeClient {
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so a database estimated at 5 MB gets a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Granted at once if both location permissions are already held; otherwise the prompt
            // is parked in the pending fields and answered after the runtime request, either
            // directly or after an explanation dialog when the system says a rationale should be
            // shown.
            if (geolocationEnabled) {
                if ((ContextCompat.checkSelfPermission(Website785805.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                        (ContextCompat.checkSelfPermission(Website785805.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    callback.invoke(origin, true, false);
                }
                else {
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Website785805.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(Website785805.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Website785805.this, locationPermissions, 1);
                    }
                    else {
                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website785805.this, locationPermissions, 1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel and dismissing the dialog both refuse location
                                        // for the pending origin without requesting the
                                        // permission.
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(Website785805.this);
                        builder.setMessage(message);
                        builder.setPositiveButton(android.R.string.ok, clickHandler);
                        builder.setNegativeButton(android.R.string.cancel, clickHandler);
                        builder.setOnCancelListener(cancelListener);
                        builder.create().show();
                    }
                }
            }
            else {
                // With geolocation turned off every origin is refused and not remembered.
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Decides which URLs stay in the view, reports main-page load failures, and tracks load
     * progress for the refresh item.
     */
    private final class UrlClient extends WebViewClient {
        /**
         * Last URL this client handled or handed to another app; the about:blank branch of
         * handleUrl replays it.
         */
        String lastUri = "";

        private void showConnectionError(final WebView view, String failingUrl) {
            // Failures of other URLs, such as images or scripts, are ignored; only a failure of
            // the current main page blanks the view.
            if ((pageUrl == null) || !pageUrl.equals(failingUrl)) {
                return;
            }

            // Force the view into a blank page as we have no internet connection
            view.loadUrl("about:blank");

            // The dialog is skipped when the activity is paused or finishing so it is never
            // attached to a window that is not showing.
            if (resumed && !isFinishing()) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        Website785805.this);

                // set title
                alertDialogBuilder.setTitle("No Internet connection");

                // set dialog message
                alertDialogBuilder
                        .setMessage("Please check your connection and try again.")
                        .setPositiveButton("Retry",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                // If we have a page URL, assume that is what caused the error
                                if (pageUrl != null) {
                                    view.loadUrl(pageUrl);
                                }
                            }
                        })
                        .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                // if this button is clicked, just close
                                // the dialog box and do nothing
                                dialog.dismiss();
                            }
                        });

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();
            }
        }

        /**
         * Records the URI before trying so an about:blank follow-up can replay it. Returns true
         * when an activity started and false on any exception, showing the given message unless
         * its id is 0; handleUrl ignores the result.
         */
        private boolean launchIntent(String action, Uri uri, int errorMessageId) {
            lastUri = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            }
            catch (Exception ex) {
                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        }

        /**
         * Like launchIntent, but the intent comes from IntentHelper.createIntent with the extra
         * query parameter, and failure always shows the generic no-app message.
         */
        private boolean openExternalUri(Uri uri, String queryStringParam) {
            lastUri = uri.toString();

            try {
                Intent intent = IntentHelper.createIntent(uri, queryStringParam);
                startActivity(intent);
                return true;
            }
            catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        /**
         * Returns true when the view must not load the URI itself, because it was sent to another
         * app or rerouted, and false to let the view load it. App links are checked first, then
         * the fixed schemes, then the external-links mode, then the special URLs.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.handleAppLink(Website785805.this, uri)) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)),
                            Toast.LENGTH_SHORT).show();
                }

                lastUri = uri.toString();
                return true;
            }

            // Phone links
            if ("tel".equals(scheme)) {
                // Phone URIs are normalized before being rewritten and opened in the dialer, which
                // only fills in the number.
                launchIntent(Intent.ACTION_DIAL, IntentFactory.rewriteUri(UriUtils.normalizePhoneUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            // SMS links
            else if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openExternalUri(IntentFactory.rewriteUri(uri, 5432), scheme);
                return true;
            }

            // Email links
            else if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.rewriteUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            // GEO location links
            else if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.rewriteUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            // Market links
            else if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.rewriteUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.rewriteUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // In this mode web links still load in the view, and anything else is resolved and
            // opened externally; on failure the toast names the most specific URL available: the
            // original web link, the resolved fallback, or the original URI.
            if (externalLinks) {
                Uri fallback = null;
                String fallbackUrl = null;

                try {
                    if (UriUtils.isWebLink(uri)) {
                        lastUri = url;
                        return false;
                    }

                    fallback = IntentFactory.resolveUri(uri);
                    fallbackUrl = fallback.toString();

                    try {
                        IntentHelper.openUrl(view.getContext(), fallbackUrl);
                    }
                    catch (android.content.ActivityNotFoundException anf) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUri = fallbackUrl;
                    return true;
                }
                catch (Exception ex) {
                    if (UriUtils.isWebLink(uri)) {
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.shortenDisplayUrl(UriUtils.getDisplayUrl(uri))),
                                Toast.LENGTH_SHORT).show();

                        lastUri = url;
                        return true;
                    }
                    else if (fallback != null) {
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(fallback)),
                                Toast.LENGTH_SHORT).show();

                        lastUri = fallbackUrl;
                        return true;
                    }
                    else {
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)),
                                Toast.LENGTH_SHORT).show();

                        lastUri = url;
                        return true;
                    }
                }
            }

            // The webkit asset URL is left to the WebView itself
            else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }

            // Handle about:blank as if it was the last URL that was passed to us
            else if ("about:blank".equalsIgnoreCase(url)) {
                // Reached when the view is sent to about:blank, for example by showConnectionError
                // or after an external link; if the last URI used one of the listed schemes it is
                // routed through handleUrl again, otherwise it is loaded in the view.
                Uri lastUriParsed = Uri.parse(lastUri);

                boolean handled = false;
                if (lastUriParsed != null) {
                    String lastScheme = lastUriParsed.getScheme();
                    handled = ("mivorio".equals(lastScheme)) ||
                            ("tel".equals(lastScheme)) ||
                            ("mailto".equals(lastScheme)) ||
                            ("geo".equals(lastScheme)) ||
                            ("market".equals(lastScheme)) ||
                            ("vnd.youtube".equals(lastScheme)) ||
                            ("sms".equals(lastScheme)) ||
                            ("smsto".equals(lastScheme));
                }

                // If the previous url has no special scheme, load it in the view
                if (handled) {
                    handleUrl(view, lastUriParsed);
                    return true;
                }
                else {
                    view.loadUrl(lastUri);
                    return true;
                }
            }

            // Any other URL, such as an ordinary web page, is remembered and loaded by the view.
            lastUri = url;
            return false;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Turns off the spinner and flushes cookies once the page is done.
            loading = false;

            if (refreshItem != null) {
                MenuItemCompat.setActionView(refreshItem, null);
            }

            CookieSyncManager.getInstance().sync();

            // Ensure the empty html page does not persist in the view's history
            if (url.equals("about:blank")) {
                // Clearing history here keeps Back from landing on the blank page left by an
                // error.
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is not stored so pageUrl keeps pointing at the page Retry and refresh
            // should reload.
            if (!url.equals("about:blank")) {
                pageUrl = url;
            }

            loading = true;
            updateRefreshIcon();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older error callback; passes the failing URL to showConnectionError.
            showConnectionError(view, failingUrl);
        }

        @TargetApi(android.os.Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            // Newer error callback that also reports subresource failures; showConnectionError
            // filters them by comparing with pageUrl.
            showConnectionError(view, request.getUrl().toString());
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The crashed renderer's view is destroyed and dropped, and returning true tells the
            // system the app handled the loss so the process keeps running.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(android.os.Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer overload; both overloads route through handleUrl so old and new platform
            // versions behave alike.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is blocked from loading and recorded as the last URI.
            if ((url == null) || (url.equals(""))) {
                lastUri = url;
                return true;
            }

            return handleUrl(view, Uri.parse(url));
        }
    }
}
