/*
 * Robolectric tests that drive MainActivity, RemoverAdsActivity, InformacoesActivity and
 * RelativeTime through the stub AdMob, Firebase and OneSignal classes. Activities are built with
 * the start helper, which runs the main looper until it is idle, so database deliveries, ad loads
 * and other posted work have run before the asserts. Further idle calls follow wherever a later
 * database write or a click posts more work. Tests share state through SharedPreferences ("URL"
 * for the fetched address, "SEM_ADS" for the reward time), the stub database singleton and
 * Robolectric shadows, such as the WebView's last loaded URL and the "Ads" log tag used to count
 * interstitials.
 */
package br.com.drarenia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.database.FirebaseDatabase;
import com.onesignal.OneSignal;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * The address the stub database serves unless a test writes another.
     */
    private static final String SITE = "https://site.example/";
    /**
     * An older address that tests place in the "URL" preferences as a cached fetch.
     */
    private static final String CACHED = "https://cache.example/";
    /**
     * One hour in milliseconds, matching System.currentTimeMillis.
     */
    private static final long HOUR = 3600000;

    @Before
    public void setUp() throws Exception {
        // The stub keeps its tree and listeners in a static field. Clearing it by reflection keeps
        // data and listeners of an earlier test's activities away from this one.
        Field database = FirebaseDatabase.class.getDeclaredField("instance");
        database.setAccessible(true);
        database.set(null, null);
        setDatabaseUrl(SITE);
    }

    @Test
    public void launcherStartShowsTheSite() {
        // Started with the launcher's action and category, as the home screen would start it.
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        WebView web = web(activity);

        // The toolbar has no title; the logo view is expected to be shown in its place.
        assertNull(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertTrue(activity.findViewById(R.id.logo).isShown());
        assertTrue(web.getSettings().getJavaScriptEnabled() && web.getSettings().getDomStorageEnabled());
        assertEquals("AndroidWebView", web.getSettings().getUserAgentString());
        // "Anúncio" is the label the AdView stub sets in loadAd, so this proves the banner was
        // loaded.
        assertEquals("Anúncio", text(banner(activity)));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // start idles, so the database value has already been delivered and loaded.
        assertEquals(SITE, loadedUrl(activity));
    }

    @Test
    public void firstStartLoadsCachedUrlAtOnceThenFollowsTheDatabase() {
        // Only create() and no idle: the database delivery posted to the main looper has not run,
        // so the first URL must come from the bundled site_url string.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals(activity.getString(R.string.site_url), loadedUrl(activity));

        // After idling, the delivered address and its fetch time are stored in "URL".
        idle();
        assertEquals(SITE, prefs("URL").getString("url", null));
        assertNotNull(prefs("URL").getString("data", null));

        // A later write still reaches the activity's listener, which loads the new address.
        setDatabaseUrl("https://novo.example/");
        idle();
        assertEquals("https://novo.example/", loadedUrl(activity));
    }

    @Test
    public void fetchesAgainOnlyWhenTheLastFetchIsSixHoursOrMoreOld() {
        // The cutoff is inclusive. At 5 hours the stored CACHED is kept because no fetch happens.
        // At 6 hours and at 30 hours the database is read again and SITE replaces it.
        assertEquals(CACHED, startAfterFetch(5 * HOUR));
        assertEquals(SITE, startAfterFetch(6 * HOUR));
        assertEquals(SITE, startAfterFetch(30 * HOUR));
    }

    @Test
    public void postIdOpensThePost() {
        // With a cache only one hour old, the post URL is the cached address plus "?p=42".
        cache(HOUR);
        assertEquals(CACHED + "?p=42", loadedUrl(start(new Intent().putExtra("id_post", 42))));

        // A six-hour-old cache forces a fetch, and the post id must also be applied to each
        // address the database delivers later: CACHED first, then SITE after the write.
        cache(6 * HOUR);
        setDatabaseUrl(CACHED);
        MainActivity activity = start(new Intent().putExtra("id_post", 42));
        assertEquals(CACHED + "?p=42", loadedUrl(activity));
        setDatabaseUrl(SITE);
        idle();
        assertEquals(SITE + "?p=42", loadedUrl(activity));
    }

    @Test
    public void browsingShowsUpArrowAndEveryOtherInterstitial() {
        MainActivity activity = startWithPageCallbacks();
        for (int page = 1; page <= 3; page++) {
            follow(activity, SITE + "pagina-" + page);
            assertTrue(upArrowShown(activity));
            // (page + 1) / 2 gives 1, 1, 2 for pages 1, 2, 3. An interstitial shows on the first
            // and the third link followed.
            assertEquals((page + 1) / 2, interstitialsShown());
        }
        follow(activity, SITE);
        // The up arrow goes away again once the site's own address is followed.
        assertFalse(upArrowShown(activity));
        assertEquals(2, interstitialsShown());
    }

    @Test
    public void logoAndUpArrowLoadTheSiteAgain() {
        MainActivity activity = startWithPageCallbacks();
        follow(activity, SITE + "pagina");
        activity.findViewById(R.id.logo).performClick();
        assertEquals(SITE, loadedUrl(activity));

        follow(activity, SITE + "pagina");
        // The up arrow is the toolbar's navigation ImageButton. It has no id, so it is found among
        // the toolbar's touchable views.
        for (View upArrow : activity.findViewById(R.id.toolbar).getTouchables()) {
            if (upArrow instanceof ImageButton) {
                upArrow.performClick();
            }
        }
        assertEquals(SITE, loadedUrl(activity));
    }

    @Test
    public void pullReloads() throws Exception {
        MainActivity activity = start(new Intent());
        // SwipeRefreshLayout offers no getter for its listener, so the private field is read by
        // reflection and called as a pull gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.pullToRefresh))).onRefresh();
        assertEquals(1, shadowOf(web(activity)).getReloadInvocations());
    }

    @Test
    public void downloadIsEnqueuedOnlyWithStoragePermission() {
        MainActivity activity = start(new Intent());
        DownloadManager manager = (DownloadManager) activity.getSystemService(MainActivity.DOWNLOAD_SERVICE);
        String url = SITE + "arquivo.pdf";
        // The cookie set for the file's URL must appear in the request headers.
        CookieManager.getInstance().setCookie(url, "sessao=1");

        // Robolectric grants no permissions by default, so this first download must not be
        // enqueued.
        shadowOf(web(activity)).getDownloadListener().onDownloadStart(url, "Agente", null, "application/pdf", 10);
        assertEquals(0, shadowOf(manager).getRequestCount());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(web(activity)).getDownloadListener().onDownloadStart(url, "Agente", null, "application/pdf", 10);
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals("application/pdf", shadowOf(request).getMimeType());
        assertEquals("arquivo.pdf", shadowOf(request).getTitle());
        // Headers come in this order: the cookie first, then the user agent passed to
        // onDownloadStart.
        assertEquals("[Pair{cookie sessao=1}, Pair{User-Agent Agente}]", shadowOf(request).getRequestHeaders().toString());
        // With a null content disposition, the title and the file name are both taken from the
        // URL's last segment, here "arquivo.pdf".
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/arquivo.pdf"));
        assertEquals("Baixando Arquivo", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void adFreeForADayHidesBannerAndInterstitials() {
        // A reward 23 hours old still hides the banner and every interstitial.
        prefs("SEM_ADS").edit().putString("SEM_ADS", ago(23 * HOUR)).commit();
        MainActivity activity = startWithPageCallbacks();
        follow(activity, SITE + "pagina");
        assertEquals(View.GONE, banner(activity).getVisibility());
        assertEquals(0, interstitialsShown());

        // At exactly 24 hours the ads come back.
        prefs("SEM_ADS").edit().putString("SEM_ADS", ago(24 * HOUR)).commit();
        activity = start(new Intent());
        assertEquals(View.VISIBLE, banner(activity).getVisibility());
        assertEquals("Anúncio", text(banner(activity)));
    }

    @Test
    public void removeAdsStoresTheRewardTime() {
        MainActivity main = start(new Intent());
        // The menu item's intent is captured rather than run, so the test builds the activity
        // itself.
        shadowOf(main).clickMenuItem(R.id.comprarProdutos);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(RemoverAdsActivity.class.getName(), intent.getComponent().getClassName());

        // Only create() runs: the rewarded load is still queued, so the first tap must toast and
        // store nothing.
        RemoverAdsActivity activity = Robolectric.buildActivity(RemoverAdsActivity.class, intent).create().get();
        activity.findViewById(R.id.assistirVideo).performClick();
        assertEquals(activity.getString(R.string.anuncio_carregando), ShadowToast.getTextOfLatestToast());
        assertNull(prefs("SEM_ADS").getString("SEM_ADS", null));

        // Idling runs the load. The stub's show grants the reward at once, so the stored time is
        // under a minute old.
        idle();
        activity.findViewById(R.id.assistirVideo).performClick();
        assertEquals("há 0 min", RelativeTime.obterTempoRelativo(prefs("SEM_ADS").getString("SEM_ADS", null), activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void informationScreenShowsItsText() {
        MainActivity main = start(new Intent());
        shadowOf(main).clickMenuItem(R.id.informacoes);
        // setup() runs the whole lifecycle so the layout is in place; the text is expected to be
        // the first child of the content view.
        InformacoesActivity activity = Robolectric.buildActivity(InformacoesActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(activity.getString(R.string.informacoes_texto),
                text(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)));
    }

    @Test
    public void openedPushesStartMainActivity() throws Exception {
        MainActivity activity = start(new Intent());
        // Drops intents started while the activity came up, so the checks below see only the ones
        // the pushes start.
        shadowOf(activity).clearNextStartedActivities();

        // openNotification calls the handler that MainActivity registered through OneSignal.init.
        OneSignal.openNotification("Título", "Texto", new JSONObject("{\"postagem\": 1, \"id_post\": 7}"));
        assertEquals(7, shadowOf(activity).getNextStartedActivity().getIntExtra("id_post", 0));
        // A push with "postagem" but no "id_post" starts nothing.
        OneSignal.openNotification("Título", "Texto", new JSONObject("{\"postagem\": 1}"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        OneSignal.openNotification("Título", "Texto", new JSONObject("{\"msg\": 1}"));
        // A push with "msg" starts MainActivity again. That new activity shows the push's title
        // and body in an alert.
        start(shadowOf(activity).getNextStartedActivity());
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals("Título", text(alert.findViewById(androidx.appcompat.R.id.alertTitle)));
        assertEquals("Texto", text(alert.findViewById(android.R.id.message)));
    }

    @Test
    public void loadingAndErrorPopups() {
        MainActivity activity = start(new Intent());
        WebView web = web(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();

        client.onPageStarted(web, SITE, null);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        client.onPageFinished(web, SITE);
        assertFalse(loading.isShowing());
        client.onPageStarted(web, SITE, null);
        // Left alone, the loading popup dismisses itself within 20 seconds of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertFalse(loading.isShowing());

        // Null request and response are enough here: the error popup shows without either being
        // read.
        client.onReceivedHttpError(web, null, null);
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        // The popup's reload button both closes it and reloads the WebView exactly once.
        error.findViewById(R.id.recarregar).performClick();
        assertFalse(error.isShowing());
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void relativeTime() {
        // A null Context is passed because obterTempoRelativo never reads it.
        assertEquals("há 0 min", RelativeTime.obterTempoRelativo(ago(0), null));
        assertEquals("há 1 hora", RelativeTime.obterTempoRelativo(ago(HOUR), null));
        // 24 hours minus one minute is 1439 minutes, so 23 whole hours and 0 days, which gives "há
        // 23 horas".
        assertEquals("há 23 horas", RelativeTime.obterTempoRelativo(ago(24 * HOUR - 60000), null));
        // At 1440 minutes dias becomes 1, which gives the singular "há 1 dia".
        assertEquals("há 1 dia", RelativeTime.obterTempoRelativo(ago(24 * HOUR), null));
        assertEquals("há 2 dias", RelativeTime.obterTempoRelativo(ago(48 * HOUR), null));
        // "SEM" does not parse as a date, so it comes back unchanged.
        assertEquals("SEM", RelativeTime.obterTempoRelativo("SEM", null));
    }

    /**
     * setup() takes the activity through create, start and resume, and idle then runs whatever
     * those posted.
     */
    private static MainActivity start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static MainActivity startWithPageCallbacks() {
        MainActivity activity = start(new Intent());
        shadowOf(web(activity)).performSuccessfulPageLoadClientCallbacks();
        return activity;
    }

    /**
     * commit writes synchronously, so the next activity reads this cache.
     */
    private static void cache(long age) {
        prefs("URL").edit().putString("url", CACHED).putString("data", ago(age)).commit();
    }

    /**
     * Returns the stored address, not the loaded one: SITE if the start fetched again, CACHED if
     * it did not.
     */
    private static String startAfterFetch(long age) {
        cache(age);
        start(new Intent());
        return prefs("URL").getString("url", null);
    }

    private static void follow(MainActivity activity, String url) {
        shadowOf(web(activity)).getWebViewClient().shouldOverrideUrlLoading(web(activity), url);
        idle();
    }

    private static boolean upArrowShown(MainActivity activity) {
        // Tests the single DISPLAY_HOME_AS_UP bit of the action bar's options.
        return (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    private static long interstitialsShown() {
        // Counts the lines the InterstitialAd stub writes in show; loads log a different message.
        return ShadowLog.getLogsForTag("Ads").stream().filter(log -> log.msg.equals("interstitial shown")).count();
    }

    private static WebView web(MainActivity activity) {
        return activity.findViewById(R.id.webviewPrincipal);
    }

    private static TextView banner(MainActivity activity) {
        return activity.findViewById(R.id.bannerAd);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static String loadedUrl(MainActivity activity) {
        return shadowOf(web(activity)).getLastLoadedUrl();
    }

    private static void setDatabaseUrl(String url) {
        // Written into the stub's in-memory tree. Listeners receive the value only when the main
        // looper next runs.
        FirebaseDatabase.getInstance().getReference().child("url").setValue(url);
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static String ago(long age) {
        // Uses the app's own second-precision pattern, so milliseconds are dropped and the parsed
        // time can be up to a second earlier.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(System.currentTimeMillis() - age));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
