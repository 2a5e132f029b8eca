package com.valtetor.soodexgame.common.gui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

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
    // shows a screen in place of the current one; with addToBackStack, back returns to the current one
    public void showFragment(Fragment fragment, String tag, boolean addToBackStack) {
        showFragment(fragment, tag, addToBackStack, true);
    }

    // as above; without replace the new screen is laid over the current one, which keeps running
    public void showFragment(Fragment fragment, String tag, boolean addToBackStack, boolean replace) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.isStateSaved()) return;
        FragmentTransaction ts = fm.beginTransaction();
        if (replace) ts.replace(R.id.main_container, fragment, tag);
        else ts.add(R.id.main_container, fragment, tag);
        if (addToBackStack) ts.addToBackStack(tag);
        ts.commit();
    }

    // adds a fragment without a view (a background task)
    public void showFragment(Fragment fragment, String tag) {
        FragmentManager fm = getSupportFragmentManager();
        if (!fm.isStateSaved()) fm.beginTransaction().add(fragment, tag).commit();
    }

    // rebuilds the current screen's views so they show the stored values again
    public void refreshViews() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment screen = fm.findFragmentById(R.id.main_container);
        if (screen == null || fm.isStateSaved()) return;
        fm.beginTransaction().detach(screen).commitNow();
        fm.beginTransaction().attach(screen).commitNow();
    }

    public void showDialog(DialogFragment dialog, String tag, boolean cancelable, boolean replaceShown) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.isStateSaved()) return;
        Fragment shown = fm.findFragmentByTag(tag);
        if (shown != null) {
            if (!replaceShown) return;
            fm.beginTransaction().remove(shown).commitNow();
        }
        dialog.setCancelable(cancelable);
        dialog.show(fm.beginTransaction(), tag);
    }

    // true while the fragment or dialog with this tag is added
    public boolean isFragmentShown(String tag) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.isAdded() && !fragment.isRemoving();
    }

    public void removeFragment(String tag) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment != null && !fm.isStateSaved()) fm.beginTransaction().remove(fragment).commit();
    }

    // back to the screen under the current one
    public void returnToGame() {
        FragmentManager fm = getSupportFragmentManager();
        if (!fm.isStateSaved()) fm.popBackStack();
    }

    public void showMessage(MsgType type, String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            FragmentManager fm = getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 0) returnToGame();
            else finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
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

    ///******** MENU ********///

    ///******** GAME ********///

    ///******** MAP ********///

    ///******** WORKSHOP ********///

    ///******** PURCHASES ********///
}
