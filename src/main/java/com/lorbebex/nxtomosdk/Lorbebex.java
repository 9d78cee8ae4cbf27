/*
 * Connects an Android game to a remote account, event and ad service through one shared instance.
 * Init reads stored account IDs, then DownloadConfig fetches per-package settings and compares
 * versions. Unless a forced update is needed, it hands off to StartUpSetting, which picks the auth
 * server, loads the current event, sets isInit and either refreshes the login invisibly or
 * requests a house ad. Until that chain ends, TOMO_AUTH_URL is empty and isInit false, so most
 * public calls return early. Every page opens through ShowWebview, whose WebViewClient watches
 * navigations for a tomoauth_ marker that carries account IDs into SharedPreferences.
 */
package com.lorbebex.nxtomosdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields are written from the startup threads, the UI thread and Volley callbacks alike, and the
 * single shared object is reached through THIS().
 */
public class Lorbebex {

    /**
     * Set in ShowWebview only on WebViews whose URL contains "login"; each new WebView from
     * SetUpWebview starts with the default agent again.
     */
    final public static String USER_AGENT_FAKE = "Mozilla/5.0 (Linux; Android 4.1.1; Galaxy Nexus Build/JRO03C) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Mobile Safari/535.19";

    /**
     * Filled either by THIS() or by the first Init call on an instance, whichever runs first; Init
     * never replaces an existing instance.
     */
    static Lorbebex _instance;
    /**
     * The URL most recently passed to ShowWebview; Login and Logout also write it and read it back
     * inside their posted runnables.
     */
    private static String myUrlString = "";
    private static boolean myIsAnamtion = false;

    private WebView myWebview = null;
    private View myRootView = null;
    private String myJsString = "";
    private Activity myActivity = null;

    /**
     * Account values loaded from and saved to the "TOMO_AUTH" preferences; an empty LORBEBEX_ID is
     * what isLogin treats as logged out.
     */
    private String LORBEBEX_ID = "";
    private String OMO_ID = "";
    private String OMO_TOKEN = "";
    /**
     * Active base URL for every request and page; the DEV and PROD values come from the server
     * list and SetServer switches between them.
     */
    private String TOMO_AUTH_URL = "";
    private String TOMO_AUTH_URL_DEV = "";
    private String TOMO_AUTH_URL_PROD = "";
    /**
     * Becomes true only after StartUpSetting finishes parsing the server list; ShowWebview refuses
     * to open any page until then.
     */
    private boolean isInit = false;

    private SharedPreferences _settings = null;

    private ActionComplete myLoginCallBack = null;
    private ActionComplete myLogoutCallBack = null;
    public static String HOUSE_ADS_URL = "";
    /**
     * Base for both startup downloads: the per-package config file and the server list.
     */
    public static String CONFIG_URL = "https://s3-ap-southeast-1.amazonaws.com";
    /**
     * Set once ShowHouseAds passes its checks; after a login completes it stops a second ad
     * request.
     */
    private boolean myIsHouseShow = false;

    private String myCurrentEventID = "";
    private String myEventName = "";
    private String myEventBannerUri = "";
    private String myCurrentLeaderBoardPage = "";
    /**
     * False while an event request is in flight and true after it succeeds, fails or fails to
     * parse; isMsgDone exposes it for polling.
     */
    private boolean myEventMsgIsDone = false;
    private ActionComplete myEventApiCallBack = null;
    /**
     * Event and score calls share this queue; ads use their own queue because its connections do
     * not follow redirects.
     */
    private RequestQueue myRequestQueue = null;
    private RequestQueue myAdsQueue = null;

    /**
     * Result of compareVersionNames (-1, 0 or 1); it starts at 1 when DownloadConfig begins, so
     * review-mode ad suppression is in force before the config arrives.
     */
    private int versionStatus = 0;
    private boolean isReviewVersion = false;
    /**
     * Values below are copied from the per-package config and stay empty if that download fails.
     */
    private String logoImageUrl = "";
    private String loginImageUrl = "";
    private String nxtomolink = "";
    private String adMobAppId = "";
    private String adMobBannerId = "";
    private String adMobInterId = "";
    private String adMobRewardId = "";
    private String vungleInterId = "";
    private String vungleRewardId = "";
    private boolean myIsDev = false;
    /**
     * Scripts run on page finish and page start respectively; shouldOverrideUrlLoading clears
     * both, so they apply only to the page ShowWebview was asked to load.
     */
    private String myJavaScriptString = "";
    private String myPreJavaScriptString = "";
    String myHouseLink = "";
    public String myJsonString = "";
    /**
     * URL of the page last started or navigated to; used to decide whether a tomoauth_ link came
     * from the auth server.
     */
    private String myLastPageUrl = "";


    /**
     * Creates the shared instance lazily on first call; it holds no activity until Init is called
     * on it.
     */
    public static Lorbebex THIS()
    {
        if (_instance == null) {
            _instance = new Lorbebex();
        }
        return _instance;
    }

    /**
     * Requires a live activity: it reads the package's stored IDs synchronously, then starts the
     * asynchronous config download that eventually initialises the rest.
     */
    public void Init(Activity activity, boolean isDev){
        if (_instance == null) {
            _instance = this;
        }
        myActivity = activity;
        Log.d("LorbeBexSDK", "Init " + myActivity.toString());

        String bundle = myActivity.getPackageName();
        // Stored IDs are restored here so isLogin can answer before any network call completes.
        _settings = myActivity.getSharedPreferences("TOMO_AUTH", Context.MODE_PRIVATE);
        OMO_ID = _settings.getString("OMO_ID", "");
        LORBEBEX_ID = _settings.getString("LORBEBEX_ID", "");
        OMO_TOKEN = _settings.getString("OMO_TOKEN", "");

        myRootView = myActivity.getWindow().getDecorView().getRootView();
        // isDev selects both the config folder here and, later, which server entry becomes
        // TOMO_AUTH_URL.
        DownloadConfig(isDev);
    }

    /**
     * Runs on its own thread after DownloadConfig, which is the only caller; it downloads the
     * server list, sets the auth URLs, then triggers the first event load and either a token
     * refresh or a house ad.
     */
    private void StartUpSetting(final boolean isDev){
        myIsDev = isDev;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String desUrl = CONFIG_URL + "/tomoauth/tomoauth.server.cfg.json";
                    URL url = new URL(desUrl);
                    Log.d("LorbeBexSDK", "Start server Json ");
                    String jsonResult = inputStreamToString(url.openStream());
                    JSONObject jsonBody = new JSONObject(jsonResult);
                    JSONObject dataObject = jsonBody.optJSONObject("data");
                    JSONObject objAttr = dataObject.optJSONObject("attributes");
                    JSONArray jsonArray = objAttr.optJSONArray("servers");
                    // Entries whose id is neither "aws-dev" nor "prod" are skipped; e.g. servers
                    // [prod, aws-dev] with isDev false give TOMO_AUTH_URL the prod URL after both
                    // passes, and no matching entry leaves it empty.
                    for (int i=0; i<jsonArray.length(); i++) {
                        JSONObject jsonObject =(JSONObject) jsonArray.get(i);
                        String id = jsonObject.getString("id");
                        if (id.compareTo("aws-dev") == 0) {
                            TOMO_AUTH_URL_DEV = jsonObject.getString("tomoAuthUrl");
                            Log.d("LorbeBexSDK", "Inited TOMO_AUTH_URL_DEV:" + TOMO_AUTH_URL_DEV);
                        } else if (id.compareTo("prod") == 0) {
                            TOMO_AUTH_URL_PROD = jsonObject.getString("tomoAuthUrl");
                            Log.d("LorbeBexSDK", "Inited TOMO_AUTH_URL_PROD:" + TOMO_AUTH_URL_PROD);
                        }

                        if(myIsDev){
                            TOMO_AUTH_URL = TOMO_AUTH_URL_DEV;
                            Log.d("LorbebexSDK", "Dev: " + TOMO_AUTH_URL);
                        } else {
                            TOMO_AUTH_URL = TOMO_AUTH_URL_PROD;
                            Log.d("LorbebexSDK", "Prod: " + TOMO_AUTH_URL);
                        }
                    }
                    // Must run after TOMO_AUTH_URL is set, since UpdateCurrentEventID returns at
                    // once while it is empty.
                    UpdateCurrentEventID(true, false);
                    // Set before RefleshToken and ShowHouseAds because both reach ShowWebview,
                    // which does nothing while isInit is false.
                    isInit = true;
                    if(isLogin()){
                        RefleshToken();
                    } else {
                        ShowHouseAds();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Joins the lines with no separators, which keeps JSON intact; the stream is closed even if
     * reading throws.
     */
    private String inputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder stringBuilder = new StringBuilder();
        String line;
        try {
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
        } finally {
            inputStream.close();
        }
        return stringBuilder.toString();
    }

    /**
     * Builds a new WebView, attaches it to the window's decor view so it covers the whole screen,
     * and installs the navigation and back-key handling every shown page relies on.
     */
    private void SetUpWebview(int visibility) {
        ViewGroup view = (ViewGroup) myActivity.getWindow().getDecorView();
        myWebview = new WebView(myActivity);
        WebSettings webSettings = myWebview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        myWebview.setVisibility(visibility);
        view.addView(myWebview);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // Reset so the first navigation of a fresh WebView is not judged against a page from the
        // previous one.
        myLastPageUrl = "";
        myWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted (view, url, favicon);
                myLastPageUrl = url;
                // inject the user information
                if (myPreJavaScriptString.length() > 0 && myWebview != null) {
                    Log.d("LorbebexSDK", "myPreJavaScriptString: " + myPreJavaScriptString);
                    myWebview.evaluateJavascript(myPreJavaScriptString, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {

                        }
                    });
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // inject the user information
                if (myJavaScriptString.length() > 0 && myWebview != null) {
                    Log.d("LorbebexSDK", "myJavaScriptString: " + myJavaScriptString);
                    myWebview.evaluateJavascript(myJavaScriptString, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {

                        }
                    });
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("LorbebexSDK ", "Loaded url: " + url);
                myJavaScriptString = "";
                myPreJavaScriptString = "";
                // Evaluated from the previous page before myLastPageUrl is overwritten with the
                // new URL; reversing these two lines would compare the link with itself.
                boolean isFromAuthServer = isTomoAuthPage(myLastPageUrl);
                myLastPageUrl = url;
                if (url.contains("tomoauth_")) {
                    if (isFromAuthServer) {
                        // Stores the IDs first, then closes the WebView and notifies the login
                        // callback, so the callback sees isLogin true when the link was well
                        // formed.
                        SetupTomoauthUrl(url);
                        CloseWebview();
                        if(myLoginCallBack != null){
                            myLoginCallBack.onTaskCompleted();
                        }

                        // After a login redirect, a house ad is requested unless one was already
                        // requested this session.
                        if(!myIsHouseShow){
                            ShowHouseAds();
                        }
                    } else {
                        Log.d("LorbebexSDK", "Ignored tomoauth url not opened from the auth server");
                    }
                } else if(url.contains("closeWebview") || url.contains("logout")) {
                    CloseWebview();
                }
                // The base WebViewClient returns false, so the WebView goes on loading the URL
                // even after it was handled above.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        myWebview.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                Log.d("LorbebexSDK","onKey " + keyCode + " Action: " + event.getAction());

                // Handles key-down only; with history the WebView goes back, otherwise it is
                // removed and false lets the activity see the back key too.
                if(event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    if (keyCode == KeyEvent.KEYCODE_BACK)
                    {
                        if (myWebview.canGoBack())
                        {
                            myWebview.goBack();
                            return true;
                        } else {
                            CloseWebview();
                            return false;
                        }
                    }
                }

                return false;
            }
        });
    }

    /**
     * Compares hosts case-insensitively: with TOMO_AUTH_URL on host A, a page on A or a matches,
     * while a subdomain of A or any other host does not; null or empty input, or no auth URL yet,
     * gives false.
     */
    private boolean isTomoAuthPage(String url) {
        if (url == null || url.length() == 0 || TOMO_AUTH_URL.length() == 0) {
            return false;
        }
        String authHost = Uri.parse(TOMO_AUTH_URL).getHost();
        String pageHost = Uri.parse(url).getHost();
        return authHost != null && authHost.equalsIgnoreCase(pageHost);
    }

    /**
     * Must run on the UI thread; every caller in this class posts it with runOnUiThread. It
     * replaces any open WebView with a new one and loads the URL, with visibility INVISIBLE used
     * for background token refresh and logout.
     */
    private void ShowWebview(String urlString, boolean isAnamtion, String javaScriptString, String preJavaScriptString, int visibility) {
        if(!isInit){
            Log.d("LorbebexSDK", "Warning!! LorbebexSDK not ready!!");
            return;
        }
        Log.d("LorbebexSDK", "ShowWebview: " + urlString);
        myUrlString = urlString;
        myIsAnamtion = isAnamtion;
        myJavaScriptString = javaScriptString;
        myPreJavaScriptString = preJavaScriptString;

        // Called from the UI thread, CloseWebview's runOnUiThread runs at once, so myWebview is
        // null by the next check and a fresh WebView is built.
        if(myWebview != null){
            CloseWebview();
        }

        if(myWebview == null) {
            SetUpWebview(visibility);
        } else {
            myWebview.setVisibility(visibility);
        }

        // Set fake user agent for login pages
        if(myUrlString.contains("login")) {
            Log.d("LorbebexSDK", " Set Fake Agent: "+ USER_AGENT_FAKE);
            myWebview.getSettings().setUserAgentString(USER_AGENT_FAKE);
        }

        // Each call reaches this point with a WebView in place, since SetUpWebview has just set
        // myWebview.
        if(myWebview != null){
            myWebview.loadUrl(myUrlString);
            myWebview.requestFocus();
            SlideIn(myWebview, isAnamtion);
        }
    }

    /**
     * Callable from any thread; removal and clearing of myWebview happen on the UI thread.
     */
    public void CloseWebview() {
        if(myWebview == null) // 已經是 null 無需再關掉了
            return;

        myActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewGroup view = (ViewGroup) myActivity.getWindow().getDecorView();
                view.removeView(myWebview);
                myWebview = null;

            }
        });

    }

    /**
     * Loads the login page with the stored LORBEBEX_ID in the path, base + "/tomoauth/" + package
     * + "/" + id + "/login", in an invisible WebView; a tomoauth_ redirect then rewrites the
     * stored IDs and closes it.
     */
    private void RefleshToken(){
        myActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String urlString = TOMO_AUTH_URL + "/tomoauth/" + myActivity.getPackageName() + "/" +LORBEBEX_ID + "/login";
                ShowWebview(urlString, false, "", "", View.INVISIBLE);
            }
        });
    }


    /**
     * Takes everything after the first "tomoauth_" and splits on "%%": "...tomoauth_a1%%b2%%t3"
     * gives ["a1", "b2", "t3"] for LORBEBEX_ID, OMO_ID and OMO_TOKEN; extra parts are ignored, and
     * fewer than three leave the stored IDs unchanged.
     */
    private void SetupTomoauthUrl(String urlString){
        String idsString = urlString.substring(urlString.indexOf("tomoauth_") + "tomoauth_".length());
        Log.d("LorbebexSDK", "idsString: " + idsString);
        String[] ids = idsString.split("%%");
        if(ids.length < 3){
            Log.d("LorbebexSDK", "ERROR!!! there MUST have 2 IDs and 1 token!!: "+idsString);
            return;
        }
        SetLorbebexID(ids[0], ids[1], ids[2]);
    }

    /**
     * Opens the visible, animated login page; completion is detected later in
     * shouldOverrideUrlLoading, not here.
     */
    public void Login(){
        myUrlString = TOMO_AUTH_URL + "/tomoauth/" + myActivity.getPackageName() + "/login";
        myActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ShowWebview(myUrlString, true, "", "", View.VISIBLE);
            }
        });
        // Cleared so a plain Login never fires a callback left by an earlier Login(callBack).
        myLoginCallBack = null;
    }

    public void Login(ActionComplete callBack){
        Login();
        // Assigned after Login() clears it; the page load is asynchronous, so the callback is in
        // place before any tomoauth_ redirect can fire.
        myLoginCallBack = callBack;
    }

    /**
     * Loads the logout page invisibly and clears the stored IDs at once, without waiting for the
     * page to respond.
     */
    public void Logout(){
        myUrlString = TOMO_AUTH_URL + "/tomoauth/" + myActivity.getPackageName() + "/logout";
        myActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ShowWebview(myUrlString, false, "", "", View.INVISIBLE);
            }
        });
        SetLorbebexID("", "", "");
        myLogoutCallBack = null;
    }

    public void LogOut(ActionComplete callBack){
        Logout();
        myLogoutCallBack = callBack;
        // The callback runs right away on the calling thread, once the local IDs are cleared, not
        // when the logout page finishes.
        myLogoutCallBack.onTaskCompleted();
    }

    public boolean isLogin() {
        return LORBEBEX_ID.length() > 0;
    }

    public String getLorbebexID(){
        return LORBEBEX_ID;
    }

    public String getOMOID(){
        return OMO_ID;
    }

    public String getOMOToken() {
        return OMO_TOKEN;
    }

    /**
     * commit() writes the preferences synchronously, so the new IDs survive a restart as soon as
     * this returns; empty strings are how Logout signs out.
     */
    private void SetLorbebexID(String lorbebex_id, String omo_id, String omo_token){
        LORBEBEX_ID = lorbebex_id;
        OMO_ID = omo_id;
        OMO_TOKEN = omo_token;
        SharedPreferences.Editor editor = _settings.edit();
        editor.putString("LORBEBEX_ID", LORBEBEX_ID)
                .putString("OMO_ID", OMO_ID)
                .putString("OMO_TOKEN", OMO_TOKEN)
                .commit();
        Log.d("LorbebexSDK", "SetLorbebexID:\n"+LORBEBEX_ID
                + "\nOMO_ID\n" + OMO_ID);
    }

    // slide the view in from the left
    private void SlideIn(WebView webView, boolean isAnamtion) {
        if (!isAnamtion) {
            return;
        }
        Animation slide = AnimationUtils.loadAnimation(myActivity,
                android.R.anim.slide_in_left);
        webView.startAnimation(slide);
    }

    /**
     * Without animation the WebView is closed at once; with it, closing waits for the slide-out to
     * end.
     */
    private void SlideOut(WebView webView, boolean isAnamtion) {
        if (!isAnamtion) {
            CloseWebview();
        }
        Animation slide = AnimationUtils.loadAnimation(myActivity,
                android.R.anim.slide_out_right);
        slide.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // Do nothing
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Do nothing
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                CloseWebview();
            }
        });

        webView.startAnimation(slide);
    }

    /**
     * Requests the house ad URL and opens the redirect target in a visible WebView; nothing
     * happens before the auth URL is known.
     */
    public void ShowHouseAds(){
        if(TOMO_AUTH_URL.length() <= 0) // No Init
            return;

        Log.d("LorbeBexSDK", "Show House Ads");
        // In review mode ads are skipped unless the client version is not newer than the config's:
        // client 1.3 against config 1.2 gives status 1 and no ad, while status 1 from before the
        // config arrives has the same effect.
        if(isReviewVersion && versionStatus > 0){
            return;
        }
        Log.d("LorbebexSDK", "Show House Ads - Pass Check!");
        myIsHouseShow = true;
        String bundle = myActivity.getPackageName();
        String adsLink = TOMO_AUTH_URL + "/" + bundle + "/ad";
        // Logged-in players use a per-account path so the server can tailor the ad: base +
        // "/tomo/" + id + "/" + package + "/ad".
        if(LORBEBEX_ID.length() > 0){
            adsLink = TOMO_AUTH_URL + "/tomo/" + LORBEBEX_ID + "/" + bundle + "/ad";
        }
        Log.d("LorbeBexSDK", "adsLink: "+adsLink);
        // Redirects are turned off so the 302 is not followed and its Location header stays
        // readable.
        if(myAdsQueue == null) myAdsQueue = Volley.newRequestQueue(myActivity, new HurlStack() {
            @Override
            protected HttpURLConnection createConnection(URL url) throws IOException {
                HttpURLConnection connection = super.createConnection(url);
                connection.setInstanceFollowRedirects(false);
                return connection;
            }
        });
        // The ad page is delivered as a redirect, handled in the error listener.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, adsLink,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("LorbeBexSDK", "Error!! "+error.getMessage());
                // A failure with no HTTP response, such as no connection, shows nothing.
                if(error.networkResponse == null)
                    return;
                int statusCode = error.networkResponse.statusCode;
                // Read for any status, but only a 302 opens the WebView; myHouseLink keeps the
                // value so the UI-thread runnable can use it.
                myHouseLink = error.networkResponse.headers.get("Location");
                if(statusCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                    myActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Run by onPageFinished once the ad page has loaded, passing it base +
                            // "/" + package.
                            String script = "LoadAd('"+TOMO_AUTH_URL + "/"+myActivity.getPackageName()+"')";
                            ShowWebview(myHouseLink, true, script, "", View.VISIBLE);
                        }
                    });
                }
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Replaces Volley's default headers with an Accept of text/html.
                Map<String, String> customHeaders = new HashMap<String, String>();
                customHeaders.put("accept", "text/html");
                return customHeaders;
            }
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                Log.d("LorbebexSDK", "hihi "+response.statusCode);
                return super.parseNetworkResponse(response);
            }
        };
        // Add the request to the RequestQueue.
        myAdsQueue.add(stringRequest);
    }

    // 0: for Prod, otherwise Dev
    public void SetServer(int mode){
        if(mode == 0){
            TOMO_AUTH_URL = TOMO_AUTH_URL_PROD;
        } else {
            TOMO_AUTH_URL = TOMO_AUTH_URL_DEV;
        }
        Log.d("LorbebexSDK", "Updated TOMOAUTH: "+TOMO_AUTH_URL);
    }

    public void UpdateCurrentEventID(boolean isCurrent, boolean isShowNow){
        UpdateCurrentEventID(isCurrent, isShowNow, null);
    }

    /**
     * Fetches the current event, or the nearest one when isCurrent is false, and stores the first
     * entry; isShowNow then opens the leaderboard and callBack lets SendScore chain its post.
     */
    public void UpdateCurrentEventID(boolean isCurrent, final boolean isShowNow, final ActionComplete callBack){
        if(TOMO_AUTH_URL.length() <= 0) // No Init
            return;

        String bundle = myActivity.getPackageName();
        String eventLink = TOMO_AUTH_URL + "/games/" + bundle + "/events?filter=current";
        if(!isCurrent){
            eventLink = TOMO_AUTH_URL + "/games/" + bundle + "/events?filter=nearest";
        }
        // Reset before the request so isMsgDone reports false until this response or error
        // arrives.
        myEventMsgIsDone = false;
        myEventApiCallBack = callBack;
        Log.d("LorbebexSDK", "eventLink: "+eventLink);
        // Instantiate the RequestQueue on first use.
        if(myRequestQueue == null) myRequestQueue = Volley.newRequestQueue(myActivity);

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, eventLink,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("LorbeBexSDK", "myJsonString: " + response);
                        try {
                            JSONObject jsonBody = new JSONObject(response);
                            JSONObject dataObject = jsonBody.optJSONObject("data");
                            JSONObject objAttr = dataObject.optJSONObject("attributes");
                            JSONArray eventArray = objAttr.optJSONArray("events");
                            // Only the first event is used; an empty list clears all event fields,
                            // which makes ShowLeaderBoard and SendScoreCallBack stop early.
                            if (eventArray.length() > 0) {
                                JSONObject eventDic = eventArray.getJSONObject(0);
                                myCurrentEventID = eventDic.optString("id");
                                myEventName = eventDic.optString("name");
                                myEventBannerUri = eventDic.optString("bannerUri");
                                myCurrentLeaderBoardPage = eventDic.optString("pageUri");
                                Log.d("LorbeBexSDK", "eventId: " + myCurrentEventID + ", Name: " + myEventName + "\nBanner Url: " + myEventBannerUri);
                            } else {
                                myCurrentEventID = "";
                                myEventName = "";
                                myEventBannerUri = "";
                                myCurrentLeaderBoardPage = "";
                                Log.d("LorbeBexSDK", "No Event");
                            }

                            if(isShowNow){
                                Log.d("LorbeBexSDK","Update EventID ShowLeaderboard");
                                ShowLeaderBoard();
                            }

                            // Reached only when parsing succeeds; a parse failure skips the
                            // callback but still marks the message done below.
                            if(callBack != null){
                                Log.d("LorbeBexSDK","Update EventID myEventApiCallBack");
                                callBack.onTaskCompleted();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        myEventMsgIsDone = true;
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("LorbeBexSDK", "Error!! "+error.getMessage());
                // On error the event fields keep their previous values and the callback is not
                // called.
                myEventMsgIsDone = true;
            }
        });

        // Add the request to the RequestQueue.
        myRequestQueue.add(stringRequest);
    }

    /**
     * Refreshes the event ID first, so the score goes to the event current when the refresh
     * answers; if that request fails, no score is sent.
     */
    public void SendScore(final int score){
        if(TOMO_AUTH_URL.length() <= 0) // No Init
            return;

        if(LORBEBEX_ID.length() <= 0){
            Log.d("LorbeBexSDK", "SendScore fail: Player does not Login!!");
            return;
        }

        UpdateCurrentEventID(true, false, new ActionComplete() {
            @Override
            public void onTaskCompleted() {
                SendScoreCallBack(score);
            }
        });

    }

    /**
     * Rechecks the preconditions because the event or login may have changed while the event
     * request was running.
     */
    private void SendScoreCallBack(int score){
        if(TOMO_AUTH_URL.length() <= 0) // No Init
            return;

        if(myCurrentEventID.length() <= 0){
            Log.d("LorbeBexSDK", "SendScore fail: No Event in Current Time");
            return;
        }

        if(LORBEBEX_ID.length() <= 0){
            Log.d("LorbeBexSDK", "SendScore fail: Player does not Login!!");
            return;
        }

        String bundle = myActivity.getPackageName();
        String eventLink = TOMO_AUTH_URL + "/games/" + bundle + "/events/" + myCurrentEventID + "/scores";
        Log.d("LorbeBexSDK", "eventLink: "+eventLink);
        // For LORBEBEX_ID "a1" and score 120 this builds
        // {"data":{"type":"GameEventScore","id":1,"attributes":{"tomoAccountId":"a1","score":120}}}.
        String jsonDataString = "{\"data\":{\"type\":\"GameEventScore\",\"id\":1,\"attributes\":{\"tomoAccountId\":\""
                +LORBEBEX_ID+"\",\"score\":"+score+"}}}";
        // Instantiate the RequestQueue on first use.
        if(myRequestQueue == null) myRequestQueue = Volley.newRequestQueue(myActivity);
        try {
            Log.d("LorbeBexSDK", "jsonDataString: "+jsonDataString);
            // Post the score as JSON.
            JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, eventLink,
                    new JSONObject(jsonDataString), null, null) {
                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    Log.d("LorbeBexSDK", "NetworkResponse: " + response.statusCode);
                    return super.parseNetworkResponse(response);
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json");
                    return headers;
                }
            };

            // JSON construction errors from the string above are caught below and logged instead
            // of thrown.
            myRequestQueue.add(postRequest);
        }catch (Exception e){
            Log.d("LorbeBexSDK", "Error!! "+e.getMessage());
        }
    }

    /**
     * Needs an event ID from UpdateCurrentEventID; with none it only logs.
     */
    public void ShowLeaderBoard(){
        if (TOMO_AUTH_URL.length() <= 0) // No Init
            return;

        if (myCurrentEventID.length() <= 0) {
            Log.d("LorbeBexSDK", "No Event Now");
            return;
        }
        myActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String bundle = myActivity.getPackageName();
                String urlString = TOMO_AUTH_URL + "/games/" + bundle + "/events/" + myCurrentEventID + "/scores?account=" + LORBEBEX_ID;
                // Passed as the pre-script so window.TomoAuth is defined when the page starts, not
                // only after it finishes.
                String javaScriptString = "window.TomoAuth = { accountId:'"+LORBEBEX_ID+"', "
                        + "omoAccountId:'"+OMO_ID+"', "
                        + "omoAccessToken:'"+OMO_TOKEN+"' }";
                Log.d("LorbeBexSDK", "ShowLeaderBoard: accountId " + LORBEBEX_ID + ", omoAccountId " + OMO_ID);
                ShowWebview(urlString, true, "", javaScriptString, View.VISIBLE);
            }
        });
    }


    public String getCurrentEventID(){
        return myCurrentEventID;
    }

    public String getCurrentBannerUrl(){
        return myEventBannerUri;
    }

    public String getCurrentEventName(){
        return myEventName;
    }

    /**
     * Lets callers poll whether the last UpdateCurrentEventID request has finished.
     */
    public boolean isMsgDone(){
        return myEventMsgIsDone;
    }

    /////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////
    /////////////// Download Version and check with the client version

    private void DownloadConfig(final boolean isdev){
        versionStatus = 1; // no checking until download config file success
        new Thread(new Runnable() {
            @Override
            public void run() {
                String bundle = myActivity.getPackageName();
                String fileName = "android";
                if(isdev) {
                    fileName = "android_dev";
                }
                String desUrl = CONFIG_URL + "/lorbebex-minigames/"+fileName+"/"+bundle+".json";
                Log.d("Lorbebex",  "DownloadConfig: " + desUrl);
                try {
                    URL url = new URL(desUrl);
                    String jsonResult = inputStreamToString(url.openStream());
                    JSONObject jsonBody = new JSONObject(jsonResult);
                    JSONObject dataObject = jsonBody.optJSONObject("data");
                    JSONObject objAttr = dataObject.optJSONObject("attributes");
                    // optBoolean gives false when "isReviewMode" is missing, and optString gives
                    // an empty string for missing IDs.
                    isReviewVersion = objAttr.optBoolean("isReviewMode");
                    logoImageUrl = objAttr.optString("logoImage");
                    loginImageUrl = objAttr.optString("loginImage");
                    nxtomolink = objAttr.optString("nxtomolink");
                    adMobAppId = objAttr.optString("adMobAppId");
                    adMobBannerId = objAttr.optString("adMobBannerId");
                    adMobInterId = objAttr.optString("adMobInterId");
                    adMobRewardId = objAttr.optString("adMobRewardId");
                    vungleInterId = objAttr.optString("vungleInterId");
                    vungleRewardId = objAttr.optString("vungleRewardId");

                    PackageInfo pInfo = myActivity.getPackageManager().getPackageInfo(myActivity.getPackageName(), 0);
                    Log.d("LorbebexSDK", "bundle = "+pInfo.packageName);
                    String clientVersion = pInfo.versionName;
                    String configVersion = objAttr.optString("version");
                    Log.d("LorbebexSDK", "Client Version: " + clientVersion + " Config: " + configVersion);
                    // Negative means the installed version is older than the one in the config.
                    versionStatus = compareVersionNames(clientVersion, configVersion);
                    Log.d("LorbebexSDK","Version Status : " + versionStatus);
                    // An outdated client outside review mode gets only the dialog; StartUpSetting
                    // is not started, so the SDK stays uninitialised.
                    if(versionStatus < 0 && !isReviewVersion){
                        myActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ShowForceUpdateDialog();
                            }
                        });

                    } else {
                        StartUpSetting(isdev);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Compares dot-separated parts numerically from the left and returns -1, 0 or 1: "1.2.3" vs
     * "1.10" gives -1 because 2 is less than 10.
     */
    public int compareVersionNames(String client, String config) {
        String[] oldNumbers = client.split("\\.");
        String[] newNumbers = config.split("\\.");

        // To avoid IndexOutOfBounds
        int pos = 0;

        // Repeat until all parts are checked.
        while (pos < oldNumbers.length && pos < newNumbers.length) {
            // Parse version name "parts" to integer and compare.
            int oldVersionPart = Integer.valueOf("0" + oldNumbers[pos].replaceAll("\\D.*", ""));
            // "\\D.*" cuts a part at its first non-digit and the leading "0" keeps an empty result
            // parseable: "2a" becomes 2 and "beta" becomes 0.
            int newVersionPart = Integer.valueOf("0" + newNumbers[pos].replaceAll("\\D.*", ""));

            if (oldVersionPart < newVersionPart) {
                return -1;
            } else if (oldVersionPart > newVersionPart) {
                return 1;
            }

            // Increase position
            pos++;
        }

        // Compare the "tails"
        if (oldNumbers.length == newNumbers.length) {
            return 0;
        }
        else {
            return oldNumbers.length > newNumbers.length ? 1 : -1;
        }
    }

    /**
     * Opens the store page for this package on OK and then shows the dialog again, so it reappears
     * each time it is answered.
     */
    private void ShowForceUpdateDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(myActivity);
        builder.setTitle("Update");
        builder.setMessage("Please update the new version in store!");

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                myActivity.startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + myActivity.getPackageName())));
                ShowForceUpdateDialog();
            }
        });

        // Create the AlertDialog
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public String getLogoImageUrl(){
        return logoImageUrl;
    }

    public String getLoginImageUrl(){ return loginImageUrl; }

    /**
     * Uses the "nxtomolink" value from the config, which stays empty when the config was not
     * loaded.
     */
    public void gotoLorbebexGames(){
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(nxtomolink));
        myActivity.startActivity(browserIntent);
    }

    public String getAdmobAppID(){
        return adMobAppId;
    }
    public String getAdmobBannerID(){
        return adMobBannerId;
    }
    public String getAdmobInterstitialID(){
        return adMobInterId;
    }
    public String getAdmobRewardID(){
        return adMobRewardId;
    }
    public String getVungleInterstitialID(){
        return vungleInterId;
    }
    public String getVungleRewardID(){
        return vungleRewardId;
    }

    /**
     * Completion hook for login, logout and event requests; it receives no result, so callers read
     * state through the getters.
     */
    public interface ActionComplete{
        public void onTaskCompleted();
    }
}
