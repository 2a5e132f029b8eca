package com.valtetor.soodexgame.common.gui;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.valtetor.soodexgame.common.managers.LanguageMgr;
import com.valtetor.wordsearch2.R;

// the game's only activity: swaps the screens (fragments) and shows the dialogs
public class MainActivity extends AppCompatActivity {
    public enum MsgType { ERROR }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanguageMgr.applyLanguage(this);
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null)
            showFragment(new SplashFragment(), "SPLASH", false);
    }

    ///******** FRAGMENTS AND DIALOGS ********///
    // replaces the current screen; with addToBackStack, back returns to it
    public void showFragment(Fragment fragment, String tag, boolean addToBackStack) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.isStateSaved()) return;
        androidx.fragment.app.FragmentTransaction ts = fm.beginTransaction().replace(R.id.main_container, fragment, tag);
        if (addToBackStack) ts.addToBackStack(tag);
        ts.commit();
    }

    // adds a fragment without a view (a background task) beside the current screen
    public void showFragment(Fragment fragment, String tag) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.isStateSaved()) return;
        fm.beginTransaction().add(fragment, tag).commit();
    }

    // rebuilds the current screen's views so they show the stored values again
    public void refreshViews() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment screen = fm.findFragmentById(R.id.main_container);
        if (screen == null || fm.isStateSaved()) return;
        fm.beginTransaction().detach(screen).commitNow();
        fm.beginTransaction().attach(screen).commitNow();
    }

    public void showDialog(DialogFragment dialog, String tag, boolean cancelable, boolean fullScreen) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.isStateSaved() || fm.findFragmentByTag(tag) != null) return;
        dialog.setCancelable(cancelable);
        dialog.show(fm.beginTransaction(), tag);
    }

    public void showMessage(MsgType type, String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    ///******** SCREENS ********///
    // the main menu after the splash; a result code other than 0 is a failed start step
    public void showMainMenu(int resultCode) {
        if (resultCode != 0)
            showMessage(MsgType.ERROR, getString(R.string.errmsg_start, resultCode));
    }

    // the first-run screen: the player accepts the ads before the game is ready
    public void showFirstRun(boolean fromMenu, boolean fromSettings) {
    }
}
