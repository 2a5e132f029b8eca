/*
 * Lists each language that LanguageMgr knows in one of two tables, installed or not installed. A
 * language is sorted by reading its description string through a Resources object built for that
 * language. Tapping an installed language stores it and tells MainActivity. Tapping a missing one
 * asks Play's split install for that language pack, shows an installing overlay, and applies the
 * language only once the session reports it installed. onViewCreated must build the listeners
 * before the rows, because each row takes the listener fields as they are when it is made.
 */
package com.valtetor.soodexgame.common.gui;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.SplitInstallRequest;
import com.google.android.play.core.splitinstall.SplitInstallSessionState;
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener;
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.soodexgame.common.managers.LanguageMgr;
import com.valtetor.soodexgame.utils.SoodexApp;
import com.valtetor.wordsearch2.R;

import java.util.Locale;

public class SetupLanguageDialog extends SDX_DialogFragment {
    /**
     * Passed to MainActivity.onLanguageChanged, so the host can tell which screen made the change.
     */
    public static String dialogTag = "ws.cg_SLD";

    private View.OnClickListener activeLanguageClickListener;
    private View.OnClickListener inactiveLanguageClickListener;
    private View rootView;
    /**
     * Holds the code of the last inactive language tapped, for the install listener, which checks
     * it later and possibly on another callback.
     */
    private String pendingLanguageTag;

    /**
     * Rebuilds both tables from scratch. For each language index, it picks a table by testing
     * whether that language's own resources give a real description.
     */
    private void populateLanguageRows() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        TableLayout tblActiveLanguages = rootView.findViewById(R.id.setupLang_tblActiveLanguages);
        TableLayout tblInactiveLanguages = rootView.findViewById(R.id.setupLang_tblInactiveLanguages);

        int color = getResources().getColor(R.color.sdx_text_title_shadow);

        // Compared with each row's code to mark the row of the current language.
        String currentLanguage = LanguageMgr.getLanguage(getActivity());

        // Clears earlier rows, so building the tables again does not add duplicates.
        tblActiveLanguages.removeAllViewsInLayout();
        tblInactiveLanguages.removeAllViewsInLayout();

        TableRow trLanguageRow;
        boolean noInactiveLanguages = true;
        for (int i = 0; i < LanguageMgr.languageCount; i++) {
            Configuration conf = new Configuration(getResources().getConfiguration());
            String langCode = LanguageMgr.getLanguageCode(i);
            // A code longer than two characters is read as language plus region at fixed
            // positions. For example, "pt_BR" gives Locale("pt","BR"), while "en" gives
            // Locale("en"). A longer code must be exactly five characters with a separator at
            // index 2, or substring throws.
            if (langCode.length() > 2)
                conf.locale = new Locale(langCode.substring(0, 2), langCode.substring(3, 5));
            else
                conf.locale = new Locale(langCode);
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Resources built on the app's assets with the copied configuration resolve
            // SL_languageDescription in language i, whatever locale the app is using now.
            Resources rsrc = new Resources(getActivity().getAssets(), metrics, conf);
            String langDescription = rsrc.getString(R.string.SL_languageDescription);

            TextView_Soodex tvDescription;
            // A language whose description falls back to that of language 3 is not installed
            if (i != 3 && langDescription.equals(LanguageMgr.languageNames[3])) {
                // An inactive row shows the name from LanguageMgr.languageNames, because its own
                // description is not available, and is greyed with the shadow color.
                trLanguageRow = (TableRow) inflater.inflate(R.layout.row_language, tblInactiveLanguages, false);
                trLanguageRow.setTag(LanguageMgr.getLanguageCode(i));

                // Handle onClick listener
                trLanguageRow.setOnClickListener(inactiveLanguageClickListener);

                tvDescription = trLanguageRow.findViewById(R.id.rowLanguage_tvDescription);
                tvDescription.setText(LanguageMgr.languageNames[i]);

                tvDescription.setTextColor(color);

                tblInactiveLanguages.addView(trLanguageRow);
                noInactiveLanguages = false;
            } else {
                // An active row shows the description read in its own language.
                trLanguageRow = (TableRow) inflater.inflate(R.layout.row_language, tblActiveLanguages, false);
                trLanguageRow.setTag(LanguageMgr.getLanguageCode(i));

                // Handle onClick listener
                trLanguageRow.setOnClickListener(activeLanguageClickListener);

                // Eğer mevcut dil seçiliyse, arka planı kullan
                if (currentLanguage.equals(LanguageMgr.getLanguageCode(i)))
                    trLanguageRow.setBackgroundResource(R.drawable.bg_row_language_selected);

                tvDescription = trLanguageRow.findViewById(R.id.rowLanguage_tvDescription);
                tvDescription.setText(langDescription);

                tblActiveLanguages.addView(trLanguageRow);
            }

            // The text is stretched to fill the row and centred, for both kinds of row.
            trLanguageRow.setGravity(Gravity.CENTER);
            TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
            tvDescription.setLayoutParams(lp);
            tvDescription.setGravity(Gravity.CENTER);
        }

        // noInactiveLanguages stays true only when no row is inactive; then the inactive section
        // and its labels are hidden.
        if (noInactiveLanguages) {
            // With no inactive rows, the active label is hidden as well as the inactive section,
            // leaving only the bare list.
            getView().findViewById(R.id.setupLang_tvActiveLabel).setVisibility(View.GONE);
            getView().findViewById(R.id.setupLang_tvInactiveLabel).setVisibility(View.GONE);
            getView().findViewById(R.id.setupLang_tvInactiveLabelDescription).setVisibility(View.GONE);
            getView().findViewById(R.id.setupLang_tblInactiveLanguages).setVisibility(View.GONE);
        }
    }

    /**
     * Builds the close handler and the two row click listeners. It must run before
     * populateLanguageRows, or the rows would get null listeners.
     */
    private void setupListeners() {

        // CLOSE
        rootView.findViewById(R.id.setupLang_btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoodexApp.getSoundMgr().playClick();
                dismiss();
            }
        });

        // ACTIVE LANGUAGE CLICK
        activeLanguageClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rows without a tag are ignored, with no sound and no dismiss.
                if (view.getTag() != null) {
                    SoodexApp.getSoundMgr().playClick();

                    // Picking the language already in use only closes the dialog; a different one
                    // is stored first and MainActivity is told, with this dialog's tag.
                    if (!LanguageMgr.getLanguage(getActivity()).equalsIgnoreCase(view.getTag().toString())) {
                        LanguageMgr.setLanguage(view.getTag().toString());

                        ((MainActivity) getActivity()).onLanguageChanged(dialogTag, true);
                    }

                    // A dismiss that throws, for example after the state is saved, is swallowed,
                    // so the change already made still stands.
                    try {
                        dismiss();
                    } catch (Exception ignored) {
                    }
                }
            }
        };


        // INACTIVE LANGUAGE CLICK
        inactiveLanguageClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoodexApp.getSoundMgr().playClick();

                // Below Lollipop, tapping an inactive language only plays the click.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Kept in a field because the install listener runs later and compares against
                    // it.
                    pendingLanguageTag = view.getTag().toString();

                    // Creates an instance of SplitInstallManager.
                    final SplitInstallManager splitInstallManager = SplitInstallManagerFactory.create(getActivity());

                    // Creates a request to install a language.
                    SplitInstallRequest request =
                            SplitInstallRequest
                                    .newBuilder()
                                    .addLanguage(Locale.forLanguageTag(pendingLanguageTag.replace('_', '-')))
                                    .build();

                    // Shows the installing overlay; the session's end or the failure callback hides it
                    // again.
                    rootView.findViewById(R.id.setupLang_layInstalling).setVisibility(View.VISIBLE);

                    // The request is sent before the state listener is registered. Only terminal
                    // states are acted on, and the listener removes itself on the first one.
                    Task<Integer> task = splitInstallManager.startInstall(request);

                    // The task's success only means the request was accepted: the language is
                    // applied once the session reports its pack installed.
                    final SplitInstallStateUpdatedListener installListener = new SplitInstallStateUpdatedListener() {
                        @Override
                        public void onStateUpdate(SplitInstallSessionState state) {
                            // Progress states such as downloading are ignored; the overlay stays
                            // up until a terminal status arrives.
                            if (!state.hasTerminalStatus()) return;
                            splitInstallManager.unregisterListener(this);
                            rootView.findViewById(R.id.setupLang_layInstalling).setVisibility(View.GONE);
                            // A session that ends failed or canceled only hides the overlay and
                            // shows no message.
                            if (state.status() != SplitInstallSessionStatus.INSTALLED) return;
                            try {
                                SoodexApp.logDebug("LANGUAGE", "Installation successful");

                                // The language is set, and MainActivity told, only when the
                                // installed language differs from the current one.
                                if (!LanguageMgr.getLanguage(getActivity()).equalsIgnoreCase(pendingLanguageTag)) {
                                    LanguageMgr.setLanguage(pendingLanguageTag);

                                    ((MainActivity) getActivity()).onLanguagePackInstalled();
                                }
                            } catch (Exception lExp) {
                                SoodexApp.logException(lExp);
                            }
                        }
                    };
                    splitInstallManager.registerListener(installListener);
                    task.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // A rejected request never produces a session, so the listener is
                            // removed here instead.
                            splitInstallManager.unregisterListener(installListener);
                            try {
                                rootView.findViewById(R.id.setupLang_layInstalling).setVisibility(View.GONE);

                                SoodexApp.logDebug("LANGUAGE", "Installation failure");
                                ((MainActivity) getActivity()).showMessage(MainActivity.MsgType.ERROR, getString(R.string.errmsg_update));
                            } catch (Exception lExp) {
                                SoodexApp.logException(lExp);
                            }
                        }
                    });
                }
            }
        };
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        SoodexApp.setCurrentScreen(getClass().getSimpleName());

        // Kept in a field, because the listeners and populateLanguageRows look up views through
        // it.
        rootView = inflater.inflate(R.layout.dialog_setup_language, container, false);

        return rootView;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears LanguageMgr's showing flag and tells the host, which must be a MainActivity, each
        // time the view is torn down.
        LanguageMgr.setSetupLanguageShowing(false);
        ((MainActivity) getActivity()).onSetupLanguageClosed();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Listeners first, rows second; populateLanguageRows reads both listener fields.
        setupListeners();

        populateLanguageRows();
    }
}
