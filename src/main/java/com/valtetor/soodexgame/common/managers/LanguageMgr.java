package com.valtetor.soodexgame.common.managers;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.valtetor.soodexgame.utils.SoodexApp;

import java.util.Locale;

// the game's language: the player's choice, else the device language when the game has it
public class LanguageMgr extends ManagerBase {
    /**
     * languageCodes and languageNames are paired by index. Index 3 ("en") is the fallback in
     * getLanguage.
     */
    private static final String[] languageCodes = {"cs", "de", "es", "en", "fr", "pt", "ru"};
    // each language's name in itself; index 3 is the fallback language
    public static final String[] languageNames = {"Čeština", "Deutsch", "Español", "English", "Français", "Português", "Русский"};
    public static final int languageCount = languageCodes.length;
    /**
     * This is in memory only. While it is true, isLanguageUnset reports false even though no
     * choice is stored.
     */
    private static boolean setupLanguageShowing = false;

    public static String getLanguageCode(int index) {
        return languageCodes[index];
    }

    // the current language code
    public static String getLanguage(Context context) {
        // A stored choice wins even when it is not in languageCodes.
        String language = SoodexApp.getSPMgr().getString("sp_lm001", null);
        if (language != null) return language;
        // Only the language part of the device locale is compared, so pt-BR and pt-PT both match
        // "pt".
        String device = Locale.getDefault().getLanguage();
        for (String code : languageCodes)
            if (code.equals(device)) return code;
        return languageCodes[3];
    }

    public static Locale getLocale(Context context) {
        // The context is never read, so null is accepted; isInOrder passes null.
        return new Locale(getLanguage(context));
    }

    public static void setLanguage(String languageCode) {
        SoodexApp.getSPMgr().putString("sp_lm001", languageCode);
    }

    // true until the player picks a language
    public static boolean isLanguageUnset() {
        return SoodexApp.getSPMgr().getString("sp_lm001", null) == null && !setupLanguageShowing;
    }

    public static void setSetupLanguageShowing(boolean showing) {
        setupLanguageShowing = showing;
    }

    // makes the activity's resources follow the current language
    public static void applyLanguage(Activity activity) {
        if (activity == null) return;
        Locale locale = getLocale(activity);
        // This also changes the process-wide default locale. Later Locale.getDefault() calls,
        // including the device check in getLanguage, return the applied language.
        Locale.setDefault(locale);
        Resources res = activity.getResources();
        // A copy of the configuration is changed and then written back through
        // updateConfiguration.
        Configuration conf = new Configuration(res.getConfiguration());
        conf.setLocale(locale);
        res.updateConfiguration(conf, res.getDisplayMetrics());
    }
}
