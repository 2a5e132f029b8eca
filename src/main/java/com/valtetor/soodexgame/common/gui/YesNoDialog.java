package com.valtetor.soodexgame.common.gui;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.soodexgame.common.managers.UserMgr;
import com.valtetor.soodexgame.game.GameLogic;
import com.valtetor.soodexgame.utils.SoodexApp;
import com.valtetor.wordsearch2.R;

/**
 * One layout serves four dialogs chosen by the dialogType argument: 1 exit app, 2 update, 3 rate,
 * 4 leave game.
 */
public class YesNoDialog extends SDX_DialogFragment {

    private void setupGameExit(View rootView, Bundle args) {
        View buttonView;
        final GameLogic.GameType gameType;

        try {
            // gameType is read before any view is touched, so a bad argument goes straight to the
            // catch and closes the dialog.
            gameType = (GameLogic.GameType) args.get("gameType");
            // Setting the title
            ((TextView_Soodex) rootView.findViewById(R.id.dial_yes_no_tvTitle))
                    .setText(R.string.EXITGAME_title);
            // Setting the description
            ((TextView_Soodex) rootView
                    .findViewById(R.id.dial_yes_no_tvDescription))
                    .setText(R.string.EXITGAME_Description);
            // Setting the logic for the Yes button
            buttonView = getView().findViewById(R.id.dial_yes_no_btnYes);
            buttonView
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SoodexApp.getSoundMgr().playClick();
                            // We stop the animations
                            getDialog().getWindow().setWindowAnimations(0);
                            dismiss();
                            // Leaving the current game
                            ((MainActivity) getActivity()).exitGame(gameType);
                        }
                    });

            // Setting the logic for the No button
            buttonView = getView().findViewById(R.id.dial_yes_no_btnNo);
            buttonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoodexApp.getSoundMgr().playClick();
                    try {
                        dismiss();
                    } catch (Exception ex) {
                        // NO NEED TO LOG ANY EXCEPTION
                    }
                }
            });
        } catch (Exception ex) {
            // Log the error and close the dialog
            SoodexApp.logException(ex);
            try {
                dismiss();
            } catch (Exception ex2) {
                // NO NEED TO LOG ANY EXCEPTION
            }
        }
    }

    private void setupExitApp(View rootView) {
        View buttonView;

        try {
            // Setting the title
            ((TextView_Soodex) rootView.findViewById(R.id.dial_yes_no_tvTitle))
                    .setText(R.string.EXITAPP_title);
            // Setting the description
            ((TextView_Soodex) rootView
                    .findViewById(R.id.dial_yes_no_tvDescription))
                    .setText(R.string.EXITAPP_description);
            // Setting the logic for the Yes button
            buttonView = getView().findViewById(R.id.dial_yes_no_btnYes);
            buttonView
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SoodexApp.getSoundMgr().playClick();
                            // We stop the animations
                            getDialog().getWindow().setWindowAnimations(0);
                            // we close the game
                            getActivity().finish();
                        }
                    });

            // Setting the logic for the No button
            buttonView = getView().findViewById(R.id.dial_yes_no_btnNo);
            buttonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoodexApp.getSoundMgr().playClick();
                    try {
                        dismiss();
                    } catch (Exception ex) {
                        // NO NEED TO LOG ANY EXCEPTION
                    }
                }
            });
        } catch (Exception ex) {
            // Log the error and close the dialog
            SoodexApp.logException(ex);
            try {
                dismiss();
            } catch (Exception ex2) {
                // NO NEED TO LOG ANY EXCEPTION
            }
        }

    }

    private void setupRateApp(View rootView) {
        View buttonView;

        try {
            // Setting the title
            ((TextView_Soodex) rootView.findViewById(R.id.dial_yes_no_tvTitle))
                    .setText(R.string.NPN_title);
            ((TextView_Soodex) rootView.findViewById(R.id.dial_yes_no_tvTitle))
                    .setTextColor(Color.RED);
            String descriptionText;
            // A non-null result is taken to mean Google services are connected, which picks the
            // description text.
            if (SoodexApp.getSignedInAccount() != null)
                descriptionText = getString(
                        R.string.NPN_descriptionGoogleConnected).replace("%s",
                        getString(R.string.app_name));
            else
                descriptionText = getString(
                        R.string.NPN_descriptionGoogleDisconnected).replace(
                        "%s", getString(R.string.app_name));
            // Setting the description
            ((TextView_Soodex) rootView
                    .findViewById(R.id.dial_yes_no_tvDescription))
                    .setText(descriptionText);
            buttonView = rootView.findViewById(R.id.dial_yes_no_btnYes);
            buttonView
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SoodexApp.getSoundMgr().playClick();
                            if (SoodexApp.isOnline()) {
                                // We will open the application or the page for the
                                // Google Play, in any case, we will
                                // close the dialog
                                Intent intent = null;
                                try {
                                    intent = new Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id="
                                                    + SoodexApp.getSPMgr().getString(
                                                    "sp_np001",
                                                    SoodexApp.getAppPackage())));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    // Without the Play Store app this throws, and the same intent
                                    // is retried with the web URL.
                                    getActivity().startActivity(intent);
                                } catch (Exception ex) {
                                    // Falling back to the Google Play web page
                                    try {
                                        // intent is non-null here unless the Intent constructor
                                        // itself threw.
                                        intent.setData(Uri
                                                .parse("https://play.google.com/store/apps/details?id="
                                                        + SoodexApp.getSPMgr().getString("sp_np001",
                                                        SoodexApp.getAppPackage())));
                                        getActivity().startActivity(intent);
                                    } catch (Exception ex2) {
                                        SoodexApp.logException(ex2);
                                        // If we can't open the Google play page we will
                                        // simply ignore the action
                                        try {
                                            // The dialog is dismissed after a failed launch too,
                                            // so the user is never left on a dead button.
                                            dismiss();
                                        } catch (Exception ex3) {
                                            // NO NEED TO LOG ANY EXCEPTION
                                        }
                                    }
                                }
                                try {
                                    dismiss();
                                } catch (Exception ex) {
                                    // NO NEED TO LOG ANY EXCEPTION
                                }
                            } else {
                                ((MainActivity) getActivity()).showMessage(
                                        MainActivity.MsgType.ERROR,
                                        getString(R.string.ws_no_internet));
                            }
                        }
                    });

            // Setting the logic for the No button
            buttonView = getView().findViewById(R.id.dial_yes_no_btnNo);
            buttonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoodexApp.getSoundMgr().playClick();
                    try {
                        dismiss();
                    } catch (Exception ex) {
                        // NO NEED TO LOG ANY EXCEPTION
                    }
                }
            });

        } catch (Exception ex) {
            // Log the error and close the dialog
            SoodexApp.logException(ex);
            try {
                dismiss();
            } catch (Exception ex2) {
                // NO NEED TO LOG ANY EXCEPTION
            }
        }
    }

    private void setupUpdateApp(View rootView) {
        View buttonView;

        try {
            // Setting the title
            ((TextView_Soodex) rootView.findViewById(R.id.dial_yes_no_tvTitle))
                    .setText(R.string.NV_title);
            String descriptionText = getString(R.string.NV_description)
                    .replace("%s", getString(R.string.app_name));
            // Setting the description
            ((TextView_Soodex) rootView
                    .findViewById(R.id.dial_yes_no_tvDescription))
                    .setText(descriptionText);
            buttonView = rootView.findViewById(R.id.dial_yes_no_btnYes);
            buttonView
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SoodexApp.getSoundMgr().playClick();
                            if (SoodexApp.isOnline()) {
                                // We will open the application or the page for the
                                // Google Play, in any case, we will
                                // close the dialog
                                Intent intent = null;
                                try {
                                    // Always opens the store page of this app's own package, with
                                    // no preference override, unlike the rate dialog.
                                    intent = new Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id="
                                                    + SoodexApp.getAppPackage()));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    getActivity().startActivity(intent);
                                } catch (Exception ex) {
                                    // Falling back to the Google Play web page
                                    try {
                                        intent.setData(Uri
                                                .parse("https://play.google.com/store/apps/details?id="
                                                        + SoodexApp.getAppPackage()));
                                        getActivity().startActivity(intent);
                                    } catch (Exception ex2) {
                                        SoodexApp.logException(ex2);
                                        // If we can't open the Google play page we will
                                        // simply ignore the action
                                        try {
                                            dismiss();
                                        } catch (Exception ex3) {
                                            // NO NEED TO LOG ANY EXCEPTION
                                        }
                                    }
                                }
                                try {
                                    dismiss();
                                } catch (Exception ex) {
                                    // NO NEED TO LOG ANY EXCEPTION
                                }
                            } else {
                                ((MainActivity) getActivity()).showMessage(
                                        MainActivity.MsgType.ERROR,
                                        getString(R.string.ws_no_internet));
                            }
                        }
                    });

            // Setting the logic for the No button
            buttonView = getView().findViewById(R.id.dial_yes_no_btnNo);
            buttonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoodexApp.getSoundMgr().playClick();
                    try {
                        dismiss();
                    } catch (Exception ex) {
                        // NO NEED TO LOG ANY EXCEPTION
                    }
                }
            });

        } catch (Exception ex) {
            // Log the error and close the dialog
            SoodexApp.logException(ex);
            try {
                dismiss();
            } catch (Exception ex2) {
                // NO NEED TO LOG ANY EXCEPTION
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The dialog has no state of its own to restore; the content comes from the arguments in
        // onViewCreated.
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.dial_yes_no, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A missing argument reads as 0 and falls to default, which closes the dialog.
        int dialogType = getArguments().getInt("dialogType");
        switch (dialogType) {
            case 1:
                setupExitApp(view);
                break;
            case 2:
                setupUpdateApp(view);
                break;
            case 3:
                setupRateApp(view);
                break;
            case 4:
                setupGameExit(view, getArguments());
                break;
            default:
                // Any unknown type is closed right away instead of showing an empty dialog.
                dismiss();
        }
    }

}
