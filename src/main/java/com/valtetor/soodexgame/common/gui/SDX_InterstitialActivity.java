package com.valtetor.soodexgame.common.gui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.valtetor.library.GamesSoodex;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.soodexgame.common.managers.AdsMgr;
import com.valtetor.soodexgame.common.managers.FirebaseMgr;
import com.valtetor.soodexgame.common.managers.LanguageMgr;
import com.valtetor.soodexgame.utils.GlideApp;
import com.valtetor.soodexgame.utils.SoodexApp;
import com.valtetor.wordsearch2.R;

import java.util.Locale;

/**
 * Full-screen house ad for another game that can only be closed after a countdown; the back key is
 * ignored.
 */
public class SDX_InterstitialActivity extends FragmentActivity {

    private int gameId = 0;
    private Handler handler;  // 1 saniye için
    private int countdown = 0; // Geri sayım zamanlayıcının sayısal değişkeni

    /**
     * Ticks once per second; while the count is above zero the close text shows the number and the
     * close button has no click action, and at zero the text turns into "X" and the button closes.
     */
    Runnable countdownRunnable = new Runnable() {
        // Geri sayımı her saniye bir azaltır
        @Override
        public void run() {
            // Clamped at zero so a late extra tick cannot show a negative number.
            countdown--;
            if (countdown < 0)
                countdown = 0;

            TextView_Soodex tvButtonText = findViewById(R.id.ads_tvBtnCloseText);
            // Stops ticking once the close text is missing or hidden, so no further callbacks are
            // posted.
            if (tvButtonText == null || tvButtonText.getVisibility() != View.VISIBLE) {
                handler.removeCallbacks(this);
                return;
            }

            tvButtonText.setText(String.valueOf(countdown));
            if (countdown > 0) {
                findViewById(R.id.ads_btnClose).setOnClickListener(null);
                // bir dönemde countdownRunnable çalışacak şekilde geri sayım zamanlayıcıyı başlatın
                if (handler == null)
                    handler = new Handler();
                handler.postDelayed(countdownRunnable, 1000);
            } else {
                // X simgesini gösterin ve kapatma tıklamasını etkinleştirin
                try {
                    tvButtonText.setText("X");
                    findViewById(R.id.ads_btnClose).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            findViewById(R.id.ads_rootView).setVisibility(View.GONE);
                            finish();
                        }
                    });
                } catch (Exception e) {
                    SoodexApp.logException(e);
                    finish();
                }
            }
        }
    };

    private GamesSoodex game = null;
    /**
     * Opens the game's store page in the Play Store app; if that fails, it falls back to any
     * viewer for the same URI, or for the developer page when no URI was built, and the activity
     * then always finishes.
     */
    private View.OnClickListener storeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SoodexApp.getSoundMgr().playClick();

            // "na" is sent when the language cannot be read, so the URI can still be built.
            String lang = "na";
            String uriString = "";
            try {
                try {
                    lang = LanguageMgr.getLanguage(SDX_InterstitialActivity.this);
                } catch (Exception lExp) {
                    SoodexApp.logException(lExp);
                }
                uriString = getString(R.string.MG_googlePlay_URI, game.getStorePackage(), "sdx_" + getString(R.string.MG_source), AdsMgr.getTrackingId(), getString(R.string.MG_source) + "_" + lang);
                Intent launchIntent = new Intent(Intent.ACTION_VIEW);
                launchIntent.setData(Uri.parse(uriString));
                launchIntent.setPackage("com.android.vending");
                startActivity(launchIntent);

            } catch (Exception lExp) {

                try {

                    if (uriString != null && uriString.length() > 0)
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uriString)));
                    else
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=0000000000000000000")));

                } catch (Exception lExp2) {
                    SoodexApp.reportException(lExp2, uriString);
                }
            }
            // Logged even when no store page could be opened.
            FirebaseMgr.logEvent("own_adsI_g" + game.getGameId() + "_store", null);

            finish();
        }
    };

    private void loadAdContent() {

        // Oyun verilerini alın
        try {
            // If this fails, finish() only queues the close; game stays null and the next block
            // throws and is caught as well.
            game = new GamesSoodex(this, gameId, Integer.parseInt(SoodexApp.getGameId()));
        } catch (Exception e) {
            SoodexApp.logException(e);
            finish();
        }

        // Reklamın içeriğini yükleyin
        try {
            ((TextView_Soodex) findViewById(R.id.ads_tvGameName)).setText(game.getName());
            ((TextView_Soodex) findViewById(R.id.ads_tvGameReviews)).setText(game.getReviews());
            ((TextView_Soodex) findViewById(R.id.ads_tvGameShortDescription)).setText(game.getShortDescription());

            // Reklam resminin yolu
            String urlImage = String.format(Locale.ROOT, SoodexApp.getImageUrlFormat(SoodexApp.ImageType.AD), game.getGameId(), LanguageMgr.getLanguage(this) + "_ads.png");
            GlideApp.with(this)
                    .load(urlImage)
                    .into((ImageView) findViewById(R.id.ads_ivGameImage));

            // Resimlerin yolu
            urlImage = String.format(Locale.ROOT, SoodexApp.getImageUrlFormat(SoodexApp.ImageType.ROOT), game.getGameId(), "ic_launcher.png");
            GlideApp.with(this)
                    .load(urlImage)
                    .into((ImageView) findViewById(R.id.banner_ivGameIcon));

            // Tapping either the image or the install button opens the store.
            findViewById(R.id.ads_ivGameImage).setOnClickListener(storeClickListener);
            findViewById(R.id.ads_tvBtnInstall).setOnClickListener(storeClickListener);
        } catch (Exception e) {
            SoodexApp.logException(e);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        SoodexApp.setCurrentScreen(getClass().getSimpleName());
        LanguageMgr.applyLanguage(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_ads);

        // Taken from the launch intent on first creation and from the saved state after
        // recreation, defaulting to 0 in both.
        if (savedInstanceState == null) {
            // savedInstanceState nullsa, bu etkinliği başlatmak için bir İtent türü üzerinde kullanılmış
            gameId = this.getIntent().getIntExtra("gameID", 0);
        } else {
            // SavedInstanceState null değilse, bu etkinlik daha önce oluşturulmuş ve
            // değer şimdi yürütme sırasından önce kaydedilen verilerde kaydedilmiş olmalıdır
            gameId = savedInstanceState.getInt("gameID", 0);
        }
        loadAdContent();

        FirebaseMgr.logEvent("ad_backup_int", null);
    }

    /**
     * Stops the countdown while paused so no tick runs in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (handler != null)
            handler.removeCallbacks(countdownRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Geri sayım zamanlayıcısını Başlat
        countdown = 7; // each tick counts down before it shows, so the first one (at once) shows 6
        if (handler == null)
            handler = new Handler();
        handler.post(countdownRunnable);
    }

    /**
     * Bu parametreyi bir etkinlik için kaydetmek için
     *
     * @param savedInstanceState Kaydedilen veriyi tutan bir Bundle nesnesi
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Saved so a recreated activity loads the same game.
        savedInstanceState.putInt("gameID",gameId);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // Geri tuşu devre dışı
    }
}
