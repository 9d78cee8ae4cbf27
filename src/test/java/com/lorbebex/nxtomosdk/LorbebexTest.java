/*
 * Robolectric tests that drive the Lorbebex SDK against a local HTTP server from AuthStandIn,
 * which serves a temporary folder seeded from stubs/sample. Each test resets the SDK singleton and
 * config URL in setUp, calls Init through start(), and then inspects the WebView the SDK adds to
 * the activity's decor view. The shadow WebView only records what it is told to load, so tests
 * play the page's part by calling its WebViewClient with URLs the server really redirects to.
 * Background work is awaited with waitFor, which idles the main looper between checks, and the
 * TOMO_AUTH preferences are read to check what the SDK saved.
 */
package com.lorbebex.nxtomosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.AuthStandIn;

@RunWith(RobolectricTestRunner.class)
public class LorbebexTest {
    /**
     * Application package the tests expect in every server path and file name the SDK builds.
     */
    private static final String BUNDLE = "com.lorbebex.nxtomosdk";

    /**
     * Root the server serves from; AuthStandIn reads files on each request, so write() during a
     * test changes later responses.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private String prod;
    private String dev;
    private Activity activity;
    /**
     * A fresh counter for each test, since JUnit makes a new instance per test; callBack adds one
     * on each ActionComplete run.
     */
    private final AtomicInteger callBacks = new AtomicInteger();
    private final Lorbebex.ActionComplete callBack = callBacks::incrementAndGet;

    @Before
    public void setUp() throws IOException {
        int port;
        // Port 0 lets the system pick a free port; the socket is closed so the server can bind
        // that number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Path sample = Paths.get("stubs/sample");
        try (Stream<Path> files = Files.walk(sample)) {
            // The stream is cast to Iterable so the for-each can call write(), which throws the
            // checked IOException a lambda could not. Each file keeps its relative path, and
            // ":8080" is rewritten so URLs inside point at this server.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                write(sample.relativize(file).toString(), Files.readString(file).replace(":8080", ":" + port));
            }
        }
        server = AuthStandIn.start(port, folder.getRoot().toPath());
        prod = "http://127.0.0.1:" + port;
        dev = "http://localhost:" + port;
        // The SDK reads its config from here; clearing _instance makes the next THIS() build a new
        // SDK rather than reuse one from an earlier test.
        Lorbebex.CONFIG_URL = prod;
        Lorbebex._instance = null;
        // setup() runs the activity through create, start and resume, so its window and decor view
        // exist for the SDK's WebView.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Stops at once, freeing the port and dropping the server's accounts and scores.
        server.stop(0);
    }

    @Test
    public void startUpReadsConfigPicksServerAndLooksUpEvent() {
        // With isDev true every URL is expected on the localhost base, and start() returns once
        // the house ad page is shown.
        Lorbebex sdk = start(true);
        assertEquals("admob-app-dev", sdk.getAdmobAppID());
        assertEquals("vungle-reward-dev", sdk.getVungleRewardID());
        assertEquals(dev + "/images/logo.png", sdk.getLogoImageUrl());
        assertEquals("spring-cup", sdk.getCurrentEventID());
        assertEquals(dev + "/ads/" + BUNDLE, url(webView()));
    }

    @Test
    public void olderAppIsSentToTheStoreAndGoesNoFurther() throws IOException {
        // The served config names version 1.0.1; the test expects the SDK to show a dialog whose
        // positive button opens the store.
        write("lorbebex-minigames/android/" + BUNDLE + ".json", "{\"data\":{\"attributes\":{\"version\":\"1.0.1\"}}}");
        Lorbebex.THIS().Init(activity, false);
        // The dialog follows a background config fetch, so it is polled for rather than expected
        // right after Init.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // One looper pass runs whatever the click posted.
        idle(0);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + BUNDLE, store.getDataString());
        // After the store opens, a new dialog is expected and still showing, and Login must then
        // add no page.
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        Lorbebex.THIS().Login();
        assertNull(webView());
    }

    @Test
    public void signInSavesTheIdsClosesThePageAndRunsTheCallBack() {
        start(false).Login(callBack);
        WebView page = webView();
        // Sign-in always starts on prod when Init was called with isDev false.
        assertEquals(prod + "/tomoauth/" + BUNDLE + "/login", url(page));
        playPage(page);
        assertNull(webView());
        assertEquals(1, callBacks.get());
        String id = Lorbebex.THIS().getLorbebexID();
        assertEquals(id, prefs().getString("LORBEBEX_ID", ""));

        // A fresh SDK must restore the player from the saved preferences; the OMO id is "omo" plus
        // the account id, as AuthStandIn makes it.
        Lorbebex._instance = null;
        assertTrue(start(false).isLogin());
        assertEquals("omo" + id, Lorbebex.THIS().getOMOID());
    }

    @Test
    public void signInIgnoresForeignOrShortTomoauthUrls() {
        Lorbebex sdk = start(false);
        sdk.Login();
        WebView page = webView();
        // The page starts on another host, so even a three-part tomoauth_ URL must not sign in and
        // the page stays open.
        shadowOf(page).getWebViewClient().onPageStarted(page, "http://other.example/login", null);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://other.example/tomoauth_1%%2%%3");
        assertFalse(sdk.isLogin());
        assertEquals(page, webView());

        shadowOf(page).getWebViewClient().onPageStarted(page, url(page), null);
        // The host is right, but only two %%-separated parts follow tomoauth_, so nothing is
        // saved.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, prod + "/tomoauth_1%%2");
        assertFalse(sdk.isLogin());
        assertEquals("", prefs().getString("LORBEBEX_ID", ""));
    }

    @Test
    public void startUpRefreshesTheSavedPlayersToken() {
        // The account is made through the server, because its /tomoauth/<bundle>/<id>/login path
        // redirects only for ids it has issued.
        String[] ids = signUp();
        Lorbebex sdk = start(false);
        WebView page = webView();
        assertEquals(View.INVISIBLE, page.getVisibility());
        // The refresh page is hidden and names the saved account; the server answers it with a new
        // token.
        assertEquals(prod + "/tomoauth/" + BUNDLE + "/" + ids[0] + "/login", url(page));
        playPage(page);
        assertEquals(ids[0], sdk.getLorbebexID());
        // A new token must replace the saved one in memory and in OMO_TOKEN.
        assertFalse(sdk.getOMOToken().isEmpty() || sdk.getOMOToken().equals(ids[2]));
        assertEquals(sdk.getOMOToken(), prefs().getString("OMO_TOKEN", ""));
        // Once the refresh is done, the house ad page is expected, carrying the account.
        waitFor(() -> webView() != null);
        assertEquals(prod + "/ads/" + BUNDLE + "?account=" + ids[0], url(webView()));
    }

    @Test
    public void signOutForgetsThePlayerAndClosesTheHiddenPage() {
        signUp();
        Lorbebex sdk = start(false);
        sdk.LogOut(callBack);
        assertFalse(sdk.isLogin());
        // The default "x" makes the test require LORBEBEX_ID to be kept as an empty string, not
        // removed.
        assertEquals("", prefs().getString("LORBEBEX_ID", "x"));
        // The callback runs before the logout page is played, so it does not wait for the server.
        assertEquals(1, callBacks.get());
        WebView page = webView();
        assertEquals(View.INVISIBLE, page.getVisibility());
        assertEquals(prod + "/tomoauth/" + BUNDLE + "/logout", url(page));
        // The server redirects logout to /closeWebview, after which the page must be gone.
        playPage(page);
        assertNull(webView());
    }

    @Test
    public void setServerSwitchesBetweenProdAndDev() {
        Lorbebex sdk = start(false);
        sdk.SetServer(1);
        sdk.Login();
        assertEquals(dev + "/tomoauth/" + BUNDLE + "/login", url(webView()));
        sdk.SetServer(0);
        sdk.Login();
        assertEquals(prod + "/tomoauth/" + BUNDLE + "/login", url(webView()));
    }

    @Test
    public void eventsAreTheCurrentOrNearestOneAndEmptyWhenNone() throws IOException {
        Lorbebex sdk = start(false);
        // Written after start(), so only later lookups see it; the one event starts years ahead
        // and is not under way.
        write("events/" + BUNDLE + ".tsv", "summer-cup\tSummer Cup\t" + prod + "/summer.png\t-\t2035-06-01T00:00:00Z\t2035-09-01T00:00:00Z\n");
        sdk.UpdateCurrentEventID(true, false, callBack);
        waitFor(sdk::isMsgDone);
        assertEquals("", sdk.getCurrentEventID());
        assertEquals("", sdk.getCurrentEventName());
        assertEquals("", sdk.getCurrentBannerUrl());

        // With the flags swapped the upcoming event is expected, which AuthStandIn lists only when
        // the query has filter=nearest.
        sdk.UpdateCurrentEventID(false, true, callBack);
        waitFor(sdk::isMsgDone);
        assertEquals("summer-cup", sdk.getCurrentEventID());
        assertEquals("Summer Cup", sdk.getCurrentEventName());
        assertEquals(prod + "/summer.png", sdk.getCurrentBannerUrl());
        // Both lookups run the callback, including the one that found no event.
        assertEquals(2, callBacks.get());
        assertEquals(prod + "/games/" + BUNDLE + "/events/summer-cup/scores?account=", url(webView()));
    }

    @Test
    public void sendScorePostsThePlayersScoreToTheCurrentEvent() {
        String[] ids = signUp();
        Lorbebex sdk = start(false);
        sdk.SendScore(42);
        sdk.SendScore(7); // sent while the first is under way: each posts its own score
        // AuthStandIn keeps the higher score per account, so 42 then 7 leaves 42 in either arrival
        // order; the row is polled for until the posts land.
        waitFor(() -> fetch(board(ids[0])).contains("<tr class=\"me\"><td>1</td><td>" + ids[0] + "</td><td>42</td>"));
    }

    @Test
    public void sendScoreSendsNothingWithNoPlayerOrNoEvent() throws IOException {
        Lorbebex sdk = start(false);
        sdk.SendScore(5);
        signUp();
        Lorbebex._instance = null;
        sdk = start(false);
        // spring-cup stays known to the server, so the board fetch below gets 200 rather than a
        // 404, but it begins years ahead, so no event is current and SendScore must post nothing.
        write("events/" + BUNDLE + ".tsv", "spring-cup\tSpring Cup\t-\t-\t2035-01-01T00:00:00Z\t2036-01-01T00:00:00Z\n");
        sdk.SendScore(7);
        waitFor(sdk::isMsgDone);
        // Gives a late post time to arrive before the board is checked.
        idle(500);
        assertFalse(fetch(board("")).contains("<tr"));
    }

    @Test
    public void leaderBoardOpensWithThePlayerInjected() {
        String[] ids = signUp();
        Lorbebex sdk = start(false);
        sdk.ShowLeaderBoard();
        WebView page = webView();
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(board(ids[0]), url(page));
        shadowOf(page).getWebViewClient().onPageStarted(page, url(page), null);
        // On page start the SDK is expected to inject the saved ids as window.TomoAuth.
        assertEquals("window.TomoAuth = { accountId:'" + ids[0] + "', omoAccountId:'" + ids[1]
                + "', omoAccessToken:'" + ids[2] + "' }", shadowOf(page).getLastEvaluatedJavascript());
        // After a link to another host, starting that page must inject nothing.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://other.example/");
        page.evaluateJavascript("", null); // marks what was evaluated so far, so a later injection shows
        shadowOf(page).getWebViewClient().onPageStarted(page, "http://other.example/", null);
        assertEquals("", shadowOf(page).getLastEvaluatedJavascript());
    }

    @Test
    public void houseAdShowsTheRedirectedPageAndLoadsTheAd() {
        start(false);
        WebView page = webView();
        assertEquals(prod + "/ads/" + BUNDLE, url(page));
        // The ad page itself comes from the server and defines LoadAd, which the SDK is expected
        // to call once the page finishes.
        assertTrue(fetch(url(page)).contains("function LoadAd("));
        shadowOf(page).getWebViewClient().onPageFinished(page, url(page));
        assertEquals("LoadAd('" + prod + "/" + BUNDLE + "')", shadowOf(page).getLastEvaluatedJavascript());
    }

    @Test
    public void noHouseAdInReviewForANewerApp() throws IOException {
        // A newer app in review mode must get no house ad; idle(500) leaves time for a late page
        // to appear.
        write("lorbebex-minigames/android/" + BUNDLE + ".json",
                "{\"data\":{\"attributes\":{\"version\":\"0.9.9\",\"isReviewMode\":true}}}");
        Lorbebex.THIS().Init(activity, false);
        waitFor(Lorbebex.THIS()::isMsgDone);
        idle(500);
        assertNull(webView());
    }

    @Test
    public void backKeyGoesBackAPageThenCloses() {
        Lorbebex sdk = start(false);
        WebView page = webView();
        // Two history entries let the first Back go back instead of closing.
        shadowOf(page).pushEntryToHistory(url(page));
        shadowOf(page).pushEntryToHistory(prod + "/ads/next");
        // what View.dispatchKeyEvent does with a key that reaches the page
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(page, "mListenerInfo"), "mOnKeyListener");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(keys.onKey(page, KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertEquals(page, webView());
        keys.onKey(page, KeyEvent.KEYCODE_BACK, back);
        assertNull(webView());

        // CloseWebview must remove a page that the SDK opened visibly.
        sdk.ShowLeaderBoard();
        sdk.CloseWebview();
        assertNull(webView());
    }

    @Test
    public void gamesLinkOpensTheConfigsLinkInTheBrowser() {
        start(false).gotoLorbebexGames();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser is expected to open the games link named in the config.
        assertEquals(prod + "/games", browser.getDataString());
    }

    @Test
    public void compareVersionNamesWithLongerAndShorterVersions() {
        Lorbebex sdk = Lorbebex.THIS();
        // Parts compare as numbers, so 1.10 beats 1.9; with an equal prefix the longer name wins,
        // a "-beta" suffix is ignored, and any name beats an empty one.
        assertEquals(1, sdk.compareVersionNames("1.2.1", "1.2"));
        assertEquals(-1, sdk.compareVersionNames("1.2", "1.2.1"));
        assertEquals(1, sdk.compareVersionNames("1.10", "1.9"));
        assertEquals(0, sdk.compareVersionNames("1.2", "1.2"));
        assertEquals(0, sdk.compareVersionNames("1.2.0-beta", "1.2.0"));
        assertEquals(1, sdk.compareVersionNames("1.2", ""));
    }

    // Init as a game does, then wait until start-up has shown its page: the house ad, or the hidden token refresh
    private Lorbebex start(boolean isDev) {
        Lorbebex.THIS().Init(activity, isDev);
        // Both are needed: a page can appear before the SDK's start-up messages are done.
        waitFor(() -> webView() != null && Lorbebex.THIS().isMsgDone());
        return Lorbebex.THIS();
    }

    // an account made on the stand-in and saved as a signed-in player: {id, omoId, token}
    private String[] signUp() {
        // Redirects are off, so the Location the server builds comes back, such as
        // ".../done/tomoauth_1001%%omo1001%%<token>" for the first account, as ids start after
        // 1000.
        String location = redirect(prod + "/tomoauth/" + BUNDLE + "/login");
        // The 9 skips "tomoauth_", and splitting on "%%" gives {"1001", "omo1001", "<token>"}.
        String[] ids = location.substring(location.indexOf("tomoauth_") + 9).split("%%");
        // commit() writes synchronously, so the next Init reads these values.
        prefs().edit().putString("LORBEBEX_ID", ids[0]).putString("OMO_ID", ids[1]).putString("OMO_TOKEN", ids[2]).commit();
        return ids;
    }

    // the page's part: it starts, the server redirects, the WebView's client is asked about the new URL
    private void playPage(WebView page) {
        shadowOf(page).getWebViewClient().onPageStarted(page, url(page), null);
        // redirect() asserts a 302, so the page must be one the server redirects; idle(0) then
        // runs what the SDK posted.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect(url(page)));
        idle(0);
    }

    private String board(String account) {
        // spring-cup is the event the served config makes current; the account query marks that
        // player's row with class "me".
        return prod + "/games/" + BUNDLE + "/events/spring-cup/scores?account=" + account;
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("TOMO_AUTH", Context.MODE_PRIVATE);
    }

    private WebView webView() {
        // Only direct children of the decor view are searched and the first WebView wins; null is
        // how tests see that the page is closed.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof WebView) {
                return (WebView) decor.getChildAt(i);
            }
        }
        return null;
    }

    private static String url(WebView page) {
        // The URL last passed to loadUrl, not where a redirect would lead.
        return shadowOf(page).getLastLoadedUrl();
    }

    private void write(String path, String content) throws IOException {
        Path file = folder.getRoot().toPath().resolve(path);
        // Creates nested folders such as lorbebex-minigames/android; an existing file is
        // overwritten.
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    private static String fetch(String url) {
        try {
            // A 4xx status makes openStream throw, which fails the test as an AssertionError.
            return new String(new URL(url).openStream().readAllBytes());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static String redirect(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(false);
            assertEquals(HttpURLConnection.HTTP_MOVED_TEMP, connection.getResponseCode());
            return connection.getHeaderField("Location");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static void waitFor(BooleanSupplier done) {
        // Ten seconds of wall-clock time; a condition that already holds returns without idling.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(20);
        }
    }

    private static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // do-while gives at least one looper pass: idle(0) is one pass with no sleep, idle(500)
        // about 25 passes with 20 ms sleeps, letting the SDK's background HTTP threads progress
        // between passes.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(Math.min(20, millis));
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
    }
}
