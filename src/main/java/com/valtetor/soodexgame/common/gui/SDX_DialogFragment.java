package com.valtetor.soodexgame.common.gui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.valtetor.library.SoodexTools;
import com.valtetor.soodexgame.common.managers.LanguageMgr;
import com.valtetor.wordsearch2.R;

/**
 * Base for full-screen, untitled, transparent dialogs that follow the activity's locale and system
 * UI visibility.
 */
public abstract class SDX_DialogFragment extends DialogFragment {
    public interface onDismiss_Listener {
        void onDismissed();
    }

    onDismiss_Listener dismissListener;

    // Copies the activity's system UI visibility to the dialog, then makes it focusable again
    private void configureWindow(FragmentManager fm) {
        // Runs the show transaction now so the dialog and its window exist before they are touched
        // below.
        fm.executePendingTransactions();
        // a dialog that closed itself while its view was made has no window left
        if (getDialog() == null) return;

        View rootView = getDialog().getWindow().getDecorView();
        rootView.setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
        // The window starts non-focusable in setupDialog so that showing it does not disturb the
        // copied system UI flags; focus is given back only after they are copied.
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        try {
            // The view may already be gone or lack this root id; any failure is swallowed so
            // teardown always finishes.
            SoodexTools.unbindDrawables(getView().findViewById(R.id.sdxDialog_rootView));
        } catch (Exception ignored) {
        }
        System.gc();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null)
            dismissListener.onDismissed();
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();

        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Shown now however it was added (either show overload, or restored after a rebuild):
            // the system UI flags are copied and focus is given back, as configureWindow does
            dialog.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        // Set before the dialog is shown; onStart clears it again after the system UI flags are
        // copied.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        LanguageMgr.applyLanguage(getActivity());
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Must come before the window content is created, or requestFeature throws.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setWindowAnimations(R.style.anim_dialogIn);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        int id = super.show(transaction, tag);
        configureWindow(getFragmentManager());
        return id;
    }
}
