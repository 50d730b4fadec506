/*
 * Shows a website inside a WebView, with ads, a loading popup and push-notification handling
 * around it. checkChangedUrl loads the site address stored in the "URL" preferences file and may
 * refresh it from the "url" child of the Firebase Realtime Database root. The WebViewClient keeps
 * every link in the WebView and drives several pieces of state on each page: the loading popup,
 * the pull-to-refresh indicator, the error popup and the isHome flag. isHome sets the up arrow
 * and, on pages that are not home, triggers an interstitial ad, which checkCanShowAds may block.
 * Tapped OneSignal notifications start this activity again with extras that onCreate reads.
 */
package br.com.drarenia;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private WebView webviewPrincipal;
    private ImageView logo;
    private Toolbar toolbar;
    private SwipeRefreshLayout pullToRefresh;
    /**
     * Set by loadUrl and shouldOverrideUrlLoading, then read in onPageFinished to pick the
     * up-arrow state and whether to try an interstitial.
     */
    private boolean isHome = true;
    /**
     * Post id from the launching intent's "id_post" extra, 0 when absent. It is never reset, so
     * every later loadUrl in this activity instance reopens the same post.
     */
    private int postId;
    private SharedPreferences pref;
    /**
     * Points at the "URL" preferences file, which holds the site address under "url" and the last
     * fetch time under "data". checkChangedUrl and getCurrentUrl reassign it before use, and the
     * database callback writes through it.
     */
    private SharedPreferences prefUrl;
    private AdView mAdView;
    private DatabaseReference mDatabase;
    private Dialog erroAoCarregar;
    private LinearLayout recarregar;
    private InterstitialAd mInterstitialAd;
    /**
     * Loading popup, shown in onPageStarted and hidden by onPageFinished or by the 20-second timer
     * in limitTimeToLoad.
     */
    private Dialog carregamento;
    private String currentUrl;
    /**
     * Makes interstitial attempts alternate: once an ad is shown it becomes false, and the next
     * non-home page finish only resets it to true without loading an ad.
     */
    private boolean showInterstitial = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every findViewById below depends on this layout being set first.
        setContentView(R.layout.activity_main);
        mAdView = findViewById(R.id.bannerAd);
        webviewPrincipal = findViewById(R.id.webviewPrincipal);
        pullToRefresh = findViewById(R.id.pullToRefresh);
        toolbar = findViewById(R.id.toolbar);
        logo = findViewById(R.id.logo);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar only after setSupportActionBar above, and later
        // calls to it in loadUrl and onPageFinished rely on that order.
        getSupportActionBar().setTitle(null);
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.admob_interstitial));

        // Taps on notifications go to NotificationOpenHandler; notifications that arrive while the
        // app is open still appear in the notification tray.
        OneSignal.startInit(this)
                .setNotificationOpenedHandler(new NotificationOpenHandler(this))
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init();

        carregamento = new Dialog(this);
        carregamento.setContentView(R.layout.loading_popup);
        carregamento.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Neither back nor an outside tap closes this dialog; only the page finishing, the timer in
        // limitTimeToLoad or the reload button does.
        carregamento.setCanceledOnTouchOutside(false);
        carregamento.setCancelable(false);

        erroAoCarregar = new Dialog(this);
        erroAoCarregar.setContentView(R.layout.error_popup);
        erroAoCarregar.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // The reload button belongs to the error popup's layout, so it is looked up on that dialog
        // and not on the activity.
        recarregar = erroAoCarregar.findViewById(R.id.recarregar);
        
        pullToRefresh.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));

        webviewPrincipal.getSettings().setJavaScriptEnabled(true);
        webviewPrincipal.getSettings().setDomStorageEnabled(true);
        // Every request from the WebView sends this fixed user-agent string instead of the default
        // one.
        webviewPrincipal.getSettings().setUserAgentString("AndroidWebView");
        webviewPrincipal.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A URL counts as home only when the current site URL contains it as a
                // substring; every other URL makes isHome false.
                if(!getCurrentUrl().contains(url)) {
                    isHome = false;
                }else {
                    isHome = true;
                }

                // Loading the URL here and returning true keeps every link inside this WebView
                // instead of handing it to another app.
                view.loadUrl(url);

                return true;
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // WebView calls this for an HTTP error status on any resource of the page,
                // including images and scripts, so a single failing subresource opens the error
                // popup.
                erroAoCarregar.show();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Each page start turns on the indicator, shows the loading popup and arms a new
                // 20-second timer.
                pullToRefresh.setRefreshing(true);
                carregamento.show();

                limitTimeToLoad();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                pullToRefresh.setRefreshing(false);
                carregamento.hide();

                // Leaving home shows the up arrow and tries an interstitial; back on home the
                // arrow is hidden and no ad is tried.
                if(!isHome) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    getSupportActionBar().setDisplayShowHomeEnabled(true);
                    showInterstitialAds();
                }else {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    getSupportActionBar().setDisplayShowHomeEnabled(false);
                }
            }
        });
        webviewPrincipal.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimeType, long contentLength) {
                // Below API 23 storage permission is granted at install, so the download starts at
                // once there.
                if (ActivityCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {

                    // The request copies the WebView's cookies and user agent, so the server sees
                    // the same session as the page that started the download.
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

                    request.setMimeType(mimeType);
                    String cookies = CookieManager.getInstance().getCookie(url);
                    request.addRequestHeader("cookie", cookies);
                    request.addRequestHeader("User-Agent", userAgent);
                    request.setDescription("Downloading file...");
                    // The guessed name comes from the URL, the Content-Disposition header and the
                    // mime type, and is used both as the notification title and as the file name
                    // in public Downloads.
                    request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimeType));
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimeType));
                    DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

                    dm.enqueue(request);
                    Toast.makeText(getApplicationContext(), "Baixando Arquivo",
                            Toast.LENGTH_LONG).show();
                } else {
                    // Without the permission nothing is queued here; this call only asks for it,
                    // with request code 1.
                    ActivityCompat.requestPermissions(MainActivity.this,
                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            1);
                }
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The up arrow does not go back in history; it reloads the stored home URL, plus
                // ?p= when a post id is set.
                checkChangedUrl();
            }
        });
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            public void onRefresh() {
                // The indicator is cleared first; onPageStarted switches it on again once the
                // reload begins.
                pullToRefresh.setRefreshing(false);
                webviewPrincipal.reload();
            }
        });
        recarregar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both popups are closed before reloading; onPageStarted then shows the loading
                // popup again for the new attempt.
                carregamento.dismiss();
                erroAoCarregar.dismiss();
                webviewPrincipal.reload();
            }
        });

        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A logo tap behaves like the up arrow and returns to the stored home URL.
                checkChangedUrl();
            }
        });

        postId = getIntent().getIntExtra("id_post", 0);

        // Opened from a message push: shows its title and text.
        if (getIntent().getIntExtra("alerta", 0) == 1) {
            new AlertDialog.Builder(this)
                    .setTitle(getIntent().getStringExtra("titulo"))
                    .setMessage(getIntent().getStringExtra("texto"))
                    .setPositiveButton("OK", null)
                    .show();
        }

        // If checkCanShowAds refuses, that call has already hidden the banner and no request is
        // made.
        showBannerAds();

        // Storage permission is requested at startup on API 23 and above, so a later download can
        // be queued without asking first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // Permission is not granted
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
            }
        }

        // Runs last because loadUrl needs the WebView, its client and the action bar configured
        // above.
        checkChangedUrl();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.action_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each menu id opens its own activity; any other item goes to the superclass.
        switch (item.getItemId()) {
            case R.id.comprarProdutos:
                Intent intent = new Intent(MainActivity.this, RemoverAdsActivity.class);
                startActivity(intent);
                return true;

            case R.id.informacoes:
                Intent intent2 = new Intent(MainActivity.this, InformacoesActivity.class);
                startActivity(intent2);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showBannerAds() {
        if(checkCanShowAds()) {
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            // Start loading the ad
            mAdView.loadAd(adRequest);
        }
    }

    /**
     * Trace: the first non-home finish loads an ad, shows it and sets the flag to false; the
     * second finish only sets it back to true; the third loads again. If no ad loads, the flag
     * stays true and the next finish tries again.
     */
    public void showInterstitialAds() {
        if(showInterstitial) {
            if(checkCanShowAds()) {
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
                mInterstitialAd.setAdListener(new AdListener() {
                    public void onAdLoaded() {
                        // The ad is shown as soon as it loads, and the flag changes only when one
                        // is actually shown.
                        if (mInterstitialAd.isLoaded()) {
                            mInterstitialAd.show();
                            showInterstitial = false;
                        }
                    }
                });
            }
        }else{
            showInterstitial = true;
        }
    }

    /**
     * Each call posts its own 20-second timer on the handler of the calling thread, which is the
     * UI thread when called from onPageStarted. When the timer fires it hides the loading popup
     * even if the page is still loading.
     */
    public void limitTimeToLoad() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                carregamento.hide();
            }
        }, 20000);
    }

    /**
     * Reads "SEM_ADS" from the preferences file of the same name; the default "SEM" allows ads.
     * Any other value is turned into text by RelativeTime.obterTempoRelativo. If that text
     * contains "min", "hora" or "agora", the banner is hidden and false is returned; otherwise the
     * banner is made visible and true is returned. The banner's visibility therefore changes as a
     * side effect of each call.
     */
    public boolean checkCanShowAds() {
        pref = getApplicationContext().getSharedPreferences("SEM_ADS", MODE_PRIVATE);
        String semAds = pref.getString("SEM_ADS", "SEM");

        Log.d("TEMPO", RelativeTime.obterTempoRelativo(semAds, this));

        if(!semAds.equals("SEM")) {

            if(RelativeTime.obterTempoRelativo(semAds, this).contains("min") ||
                    RelativeTime.obterTempoRelativo(semAds, this).contains("horas") ||
                    RelativeTime.obterTempoRelativo(semAds, this).contains("hora") ||
                    RelativeTime.obterTempoRelativo(semAds, this).contains("agora")) {
                mAdView.setVisibility(View.GONE);
                return false;
            }else{
                mAdView.setVisibility(View.VISIBLE);
            }
        }

        return true;
    }

    /**
     * Loads the cached URL, and fetches it again when none was fetched yet or the last fetch is at
     * least 6 hours old.
     */
    public void checkChangedUrl() {
        prefUrl = getApplicationContext().getSharedPreferences("URL", MODE_PRIVATE);
        // Falls back to the site_url string resource until a URL has been fetched and stored.
        final String urlAtual = prefUrl.getString("url", getString(R.string.site_url));
        // The literal "null" means no fetch time has ever been stored.
        final String data = prefUrl.getString("data", "null");
        // Captured before the listener is attached, so the stored fetch time is when this method
        // ran, not when the database replied.
        final String currentDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());

        Log.d("teste", urlAtual + " " + data);
        // The cached URL loads at once; a fetched URL triggers a second load only if it differs
        // (see loadNewUrl).
        loadUrl(urlAtual);

        if(!data.equals("null")) {
            String tempo = RelativeTime.obterTempoRelativo(data, this);
            // Expects a number as the second word; otherwise Integer.valueOf throws
            // NumberFormatException. With "horas", 7 triggers a refetch and 5 keeps the cached
            // URL; a day or more always refetches.
            String[] partes = tempo.split(" ");

            Log.d("teste", partes[1]);
            int hora = Integer.valueOf(partes[1]);

            if ((tempo.contains("horas") && hora >= 6) || tempo.contains("dia")) {
                Log.d("FOI", partes[1]);
                // Listens on the database root and reads its "url" child.
                mDatabase = FirebaseDatabase.getInstance().getReference();

                // addValueEventListener stays attached, so every later change to the root data
                // rewrites the stored URL and time again and may reload the page.
                mDatabase.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        Log.d("teste", (String) dataSnapshot.child("url").getValue());
                        SharedPreferences.Editor editor = prefUrl.edit();
                        editor.putString("url", (String) dataSnapshot.child("url").getValue());
                        editor.putString("data", currentDate);
                        editor.apply();

                        loadNewUrl((String) dataSnapshot.child("url").getValue(), urlAtual);
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
            }
        }else{
            // With no stored fetch time, the URL is fetched no matter how old the cache is.
            mDatabase = FirebaseDatabase.getInstance().getReference();

            mDatabase.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Log.d("teste", (String) dataSnapshot.child("url").getValue());
                    SharedPreferences.Editor editor = prefUrl.edit();
                    editor.putString("url", (String) dataSnapshot.child("url").getValue());
                    editor.putString("data", currentDate);
                    editor.apply();

                    loadNewUrl((String) dataSnapshot.child("url").getValue(), urlAtual);
                }

                @Override
                public void onCancelled(DatabaseError error) {
                }
            });
        }
    }

    /**
     * Compares against the URL loaded at the start of checkChangedUrl, so an unchanged remote URL
     * causes no second load.
     */
    private void loadNewUrl(String newUrl, String oldUrl) {
        if(!newUrl.equals(oldUrl)){
            loadUrl(newUrl);
        }
    }

    /**
     * Appends the post id as a p query parameter; with postId 42, the stored URL U becomes U?p=42.
     */
    private void loadUrl(String url) {
        if (postId > 0) {
            webviewPrincipal.loadUrl(url + "?p=" + postId);
        } else {
            webviewPrincipal.loadUrl(url);
        }

        // Every explicit load counts as home and hides the up arrow; shouldOverrideUrlLoading then
        // reclassifies link navigations.
        isHome = true;
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
    }

    private String getCurrentUrl() {
        // The stored URL is read fresh on each call, so link checks use the address last written
        // by the database callback.
        prefUrl = getApplicationContext().getSharedPreferences("URL", MODE_PRIVATE);

        return prefUrl.getString("url", getString(R.string.site_url));
    }

    /**
     * Turns a tapped notification into a new start of this activity. A payload with "postagem"
     * passes its "id_post", which loadUrl appends as ?p=. A payload with "msg" passes the
     * notification title and body for the alert in onCreate. Any other payload starts nothing.
     */
    class NotificationOpenHandler implements OneSignal.NotificationOpenedHandler {

        private Context context;

        NotificationOpenHandler(Context context) {
            this.context = context;
        }

        @Override
        public void notificationOpened(OSNotificationOpenResult result) {
            OSNotificationAction.ActionType actionType = result.action.type;
            JSONObject data = result.notification.payload.additionalData;
            String titulo = result.notification.payload.title;
            String texto = result.notification.payload.body;

            Log.d("PUSHDATA", data + " " + texto);

            try {
                if(data.has("postagem")){
                    // getInt throws JSONException when "postagem" is present but "id_post" is
                    // missing or not a number; the catch below only prints the stack trace.
                    int idPost = data.getInt("id_post");

                    Intent it = new Intent(context, MainActivity.class);
                    it.putExtra("id_post", idPost);
                    startActivity(it);
                }else if(data.has("msg")) {
                    Intent it = new Intent(context, MainActivity.class);
                    it.putExtra("alerta", 1);
                    it.putExtra("titulo", titulo);
                    it.putExtra("texto", texto);
                    startActivity(it);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
