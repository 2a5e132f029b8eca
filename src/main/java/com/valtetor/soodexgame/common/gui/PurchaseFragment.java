/*
 * Runs the shop screen, which offers gem packs bought through the store billing flow and gold
 * packs bought with in-game coins after a confirmation dialog. onViewCreated takes the shared
 * billing manager, subscribes to its product and state LiveData, wires the pack taps and refreshes
 * the screen. Billing states and local events all pass through setLockCode and applyLockState.
 * Those methods record the current LockCode and switch between a lock panel, an error panel and an
 * unavailable panel. Both pack listeners act only while the code is UNLOCKED, so any overlay state
 * blocks a second purchase until some state sets UNLOCKED again.
 */
package com.valtetor.soodexgame.common.gui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.valtetor.library.crypt.SoodexCrypt;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.soodexgame.common.managers.FirebaseMgr;
import com.valtetor.soodexgame.common.managers.LanguageMgr;
import com.valtetor.soodexgame.common.managers.UserMgr;
import com.valtetor.soodexgame.game.gui.AboutProDialog;
import com.valtetor.soodexgame.game.gui.StatusBar;
import com.valtetor.soodexgame.tasks.TF_wsSyncUser;
import com.valtetor.soodexgame.utils.SoodexApp;
import com.valtetor.soodexgame.utils.billing.BillingManager;
import com.valtetor.wordsearch2.R;

/**
 * The purchase screen fragment
 */
public class PurchaseFragment extends Fragment {

    /**
     * Shared billing manager, taken from the application in onViewCreated. It stays null until
     * then, and when the application returns none the fragment installs no observers or pack
     * listeners.
     */
    private BillingManager billingManager;
    private Context context;
    /**
     * Current overlay state, read by both pack click listeners, which act only when it is
     * UNLOCKED. Only applyLockState writes it, and only while rootView exists.
     */
    private LockCode lockCode = LockCode.UNLOCKED;
    private View rootView;
    private StatusBar statusBar;
    /**
     * Limits the automatic service restart on SERVICE_UNAVAILABLE to one per fragment instance;
     * nothing in this class sets it back to false.
     */
    private boolean reconnectRequested = false;
    /**
     * When true, refreshUi disables the first two gem packs and hides the whole gold section; it
     * starts as false.
     */
    private boolean restricted;

    /**
     * Coin cost and gold amount of the gold pack being bought. goldPackClickListener sets them and
     * the dialog callback reads them later. The LOADING lock set before the dialog keeps another
     * tap from overwriting them before the result arrives.
     */
    int price;
    int quantity;

    /**
     * Interface with statusBar
     */
    private StatusBar.StatusBarCallbacks statusBarCallbacks = new StatusBar.StatusBarCallbacks() {

        // Status and shop taps are ignored on this screen; only the map button does something.
        @Override
        public void onStatusClick() {

        }

        @Override
        public void onMapClick() {
            // getActivity() is null once the fragment is detached, so a map tap returns to the
            // game only while attached.
            if (getActivity() != null) {
                ((MainActivity) getActivity()).returnToGame();
            }
        }

        @Override
        public void onShopClick() {

        }

    };

    /**
     * Gem pack purchase click listener
     */
    OnClickListener gemPackClickListener = new OnClickListener() {
        // Store purchase path: plays the click, lets canPurchase check connectivity and login,
        // then starts the billing flow with the tapped layout's tag as the product. Any exception,
        // for example from a pack whose tag was never set, is logged and the tap has no further
        // effect.
        @Override
        public void onClick(View v) {
            if (lockCode == LockCode.UNLOCKED) {
                SoodexApp.getSoundMgr().playClick();

                if (canPurchase()) {
                    try {
                        // The pack layout's tag holds the product id set by setPriceText
                        String sku = v.getTag().toString();

                        // An empty tag launches nothing, and the lock code is left untouched.
                        if (sku != null && sku.length() > 0) {
                            ((SoodexApp) getActivity().getApplication()).getBillingManager().launchPurchaseFlow(getActivity(), sku, null);
                        }

                    } catch (Exception e) {
                        SoodexApp.logException(e);
                    }
                }
            }
        }
    };


    /**
     * No billing click listener
     */
    OnClickListener noBillingClickListener = new OnClickListener() {
        // Shows the no-billing error and then redraws the screen; lockCode is not changed.
        @Override
        public void onClick(View v) {
            SoodexApp.getSoundMgr().playClick();
            ((MainActivity) getActivity()).showMessage(MainActivity.MsgType.ERROR, getString(R.string.PU_errorNoBilling));
            refreshUi();
        }
    };

    /**
     * Purchase gold click listener
     */
    OnClickListener goldPackClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (lockCode == LockCode.UNLOCKED) {
                SoodexApp.getSoundMgr().playClick();

                // Locks with LOADING before the dialog opens, so other pack taps are ignored until
                // the dialog result sets another code.
                setLockCode(LockCode.LOADING);

                // The gold layout's tag holds the pack number 1, 2 or 3, which picks the pair of
                // string resources parsed into price and quantity.
                int extraP = Integer.valueOf(v.getTag().toString());
                switch (extraP) {
                    case 1:
                        price = Integer.valueOf(getString(R.string.PU_goldPack1_Price));
                        quantity = Integer.valueOf(getString(R.string.PU_goldPack1_Quantity));
                        break;
                    case 2:
                        price = Integer.valueOf(getString(R.string.PU_goldPack2_Price));
                        quantity = Integer.valueOf(getString(R.string.PU_goldPack2_Quantity));
                        break;
                    case 3:
                        price = Integer.valueOf(getString(R.string.PU_goldPack3_Price));
                        quantity = Integer.valueOf(getString(R.string.PU_goldPack3_Quantity));
                        break;
                }

                BuyWithGemsDialog bwgDialog = new BuyWithGemsDialog();
                Bundle bwgDialogArgs = new Bundle();
                // These arguments go to BuyWithGemsDialog as they are, with extraP still naming
                // the chosen pack.
                bwgDialogArgs.putInt("dialogType", 1);
                bwgDialogArgs.putInt("price", price);
                bwgDialogArgs.putInt("extraP", extraP);
                bwgDialog.setArguments(bwgDialogArgs);

                bwgDialog.setCallbacks(new BuyWithGemsDialog.BuyWithGemsCallbacks() {
                    @Override
                    public void onResult(int result) {
                        // Only result 1 counts as a confirmation; any other result just unlocks
                        // the screen.
                        if (result == 1) {
                            // trySpendCoins still decides the purchase. If the balance no longer
                            // covers the price, the screen unlocks and nothing is granted.
                            if (UserMgr.trySpendCoins(price)) {

                                // The event name is the prefix followed by the quantity; for
                                // example, a 500-gold pack logs the prefix with "500" appended.
                                FirebaseMgr.logEvent(FirebaseMgr.eventPrefix + String.valueOf(quantity), null);

                                SoodexApp.getUserMgr().addScore(quantity);

                                MainActivity ma = (MainActivity) getActivity();

                                // When detached, the sync fragment and the view refresh are
                                // skipped, but the score and achievements are still updated.
                                if (ma != null) {
                                    ma.showFragment(new TF_wsSyncUser(), "TFwsSU");
                                    ma.refreshViews();
                                }

                                SoodexApp.getUserMgr().getAchievementMgr().checkAchievements();

                                // Same success path as a store purchase: it shows the success
                                // overlay, redraws the prices and schedules a billing restart.
                                setLockCode(LockCode.PURCHASE_OK);
                            } else {
                                setLockCode(LockCode.UNLOCKED);
                            }
                        } else {
                            setLockCode(LockCode.UNLOCKED);
                        }
                    }
                });

                ((MainActivity) getActivity()).showDialog(bwgDialog, "DIALOG", false, true);
            }
        }
    };

    /**
     * Observe in app billing activity
     *
     * @return false when a problem occur
     */
    private boolean observeBilling() {
        // The six product keys come from decrypting string resources cons0 to cons5, and their
        // LiveData feed gem price views 1 to 6 in that order. Observers are bound to
        // getViewLifecycleOwner, so this must run after the view exists, and they stop when the
        // view is destroyed. A failure anywhere here returns false, and onViewCreated then leaves
        // the shop.
        try {
            billingManager.getProductLiveData(SoodexCrypt.decrypt(SoodexApp.getCryptKey(), getString(R.string.PU_sku_cons0))).observe(getViewLifecycleOwner(), new Observer<ProductDetails>() {
                @Override
                public void onChanged(ProductDetails productDetails) {
                    setPriceText(productDetails, R.id.purchase_tvGemPack1Price);
                }
            });

            billingManager.getProductLiveData(SoodexCrypt.decrypt(SoodexApp.getCryptKey(), getString(R.string.PU_sku_cons1))).observe(getViewLifecycleOwner(), new Observer<ProductDetails>() {
                @Override
                public void onChanged(ProductDetails productDetails) {
                    setPriceText(productDetails, R.id.purchase_tvGemPack2Price);
                }
            });

            billingManager.getProductLiveData(SoodexCrypt.decrypt(SoodexApp.getCryptKey(), getString(R.string.PU_sku_cons2))).observe(getViewLifecycleOwner(), new Observer<ProductDetails>() {
                @Override
                public void onChanged(ProductDetails productDetails) {
                    setPriceText(productDetails, R.id.purchase_tvGemPack3Price);
                }
            });

            billingManager.getProductLiveData(SoodexCrypt.decrypt(SoodexApp.getCryptKey(), getString(R.string.PU_sku_cons3))).observe(getViewLifecycleOwner(), new Observer<ProductDetails>() {
                @Override
                public void onChanged(ProductDetails productDetails) {
                    setPriceText(productDetails, R.id.purchase_tvGemPack4Price);
                }
            });

            billingManager.getProductLiveData(SoodexCrypt.decrypt(SoodexApp.getCryptKey(), getString(R.string.PU_sku_cons4))).observe(getViewLifecycleOwner(), new Observer<ProductDetails>() {
                @Override
                public void onChanged(ProductDetails productDetails) {
                    setPriceText(productDetails, R.id.purchase_tvGemPack5Price);
                }
            });

            billingManager.getProductLiveData(SoodexCrypt.decrypt(SoodexApp.getCryptKey(), getString(R.string.PU_sku_cons5))).observe(getViewLifecycleOwner(), new Observer<ProductDetails>() {
                @Override
                public void onChanged(ProductDetails productDetails) {
                    setPriceText(productDetails, R.id.purchase_tvGemPack6Price);
                }
            });

            /* State */
            billingManager.getBillingState().observe(getViewLifecycleOwner(), new Observer<BillingManager.BillingState>() {
                @Override
                public void onChanged(BillingManager.BillingState state) {
                    try {
                        // LiveData may deliver null before any state is posted; that value is
                        // ignored.
                        if (state == null) {
                            return;
                        }
                        switch (state) {
                            case SERVICE_UNAVAILABLE:
                                // ERROR_UNAVAILABLE has no case of its own in applyLockState, so
                                // its default branch shows the billing-unavailable panel. The
                                // service is restarted only the first time this state arrives.
                                setLockCode(LockCode.ERROR_UNAVAILABLE);

                                if (!reconnectRequested) {
                                    reconnectRequested = true;
                                    billingManager.startService();
                                }
                                break;
                            case SERVICE_READY:
                                // This is the state that clears the locks left by a finished or
                                // cancelled purchase once the scheduled restart has run.
                                setLockCode(LockCode.UNLOCKED);
                                break;
                            case PURCHASE_LAUNCHED:
                                setLockCode(LockCode.WAITING_PAYMENT);
                                break;
                            case PURCHASE_IN_PROGRESS:
                                setLockCode(LockCode.PURCHASING);
                                break;
                            case PURCHASE_PENDING:
                                setLockCode(LockCode.PURCHASE_PENDING);
                                break;
                            case PURCHASE_COMPLETED:
                                setLockCode(LockCode.PURCHASE_OK);
                                // The purchase sound plays after the overlay switches; PURCHASE_OK
                                // also schedules a billing restart.
                                SoodexApp.getSoundMgr().playPurchase();
                                break;
                            case PURCHASE_CANCELLED:
                                setLockCode(LockCode.PURCHASE_CANCELLED);
                                break;
                            case PURCHASE_ERROR:
                                String errorMsg;
                                try {
                                    // A last response code of -1 gets the timeout/disconnected
                                    // text. The three unavailable codes get a text that includes
                                    // the code, ITEM_ALREADY_OWNED gets its own text without a
                                    // code, and any other code gets a generic text with the code
                                    // in it.
                                    int resultCode = billingManager.getLastResponseCode();
                                    if (resultCode != -1) {
                                        switch (resultCode) {
                                            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                                            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                                            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                                                errorMsg = String.format(getString(R.string.PU_errorUnavailable), resultCode);
                                                break;
                                            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                                                errorMsg = getString(R.string.PU_errorItemOwned);
                                                break;
                                            default:
                                                errorMsg = String.format(getString(R.string.PU_errorNotDefined), resultCode);
                                                break;
                                        }
                                    } else {
                                        errorMsg = String.format(getString(R.string.PU_errorTimeoutDisconnected), resultCode);
                                    }
                                } catch (Exception e) {
                                    // Any failure while building the message falls back to the
                                    // unknown-error text, so the error panel still shows.
                                    SoodexApp.logException(e);
                                    errorMsg = getString(R.string.unknown_error);
                                }

                                // Calls applyLockState directly because ERROR is the only code
                                // that carries a message.
                                applyLockState(LockCode.ERROR, errorMsg);
                                break;
                        }
                    } catch (Exception e) {
                        // An exception while handling one state is logged and the observer keeps
                        // receiving later states.
                        SoodexApp.logException(e);
                    }
                }
            });
        } catch (Exception e) {
            SoodexApp.logException(e);
            return false;
        }
        return true;
    }

    /**
     * Set click listeners for all the pack views
     */
    private void setPackClickListeners() {
        // All gem layouts share one listener and all gold layouts another. Each listener tells
        // packs apart by the tapped view's tag, not by its id.
        getView().findViewById(R.id.purchase_layGemPack01).setOnClickListener(gemPackClickListener);
        getView().findViewById(R.id.purchase_layGemPack02).setOnClickListener(gemPackClickListener);
        getView().findViewById(R.id.purchase_layGemPack03).setOnClickListener(gemPackClickListener);
        getView().findViewById(R.id.purchase_layGemPack04).setOnClickListener(gemPackClickListener);
        getView().findViewById(R.id.purchase_layGemPack05).setOnClickListener(gemPackClickListener);
        getView().findViewById(R.id.purchase_layGemPack06).setOnClickListener(gemPackClickListener);
        getView().findViewById(R.id.purchase_layGoldPack01).setOnClickListener(goldPackClickListener);
        getView().findViewById(R.id.purchase_layGoldPack02).setOnClickListener(goldPackClickListener);
        getView().findViewById(R.id.purchase_layGoldPack03).setOnClickListener(goldPackClickListener);
    }

    /**
     * Schedule to make a new reconnection with the billing service
     */
    private void scheduleBillingRetry() {
        // The no-argument Handler is bound to the looper of the calling thread. The restart runs
        // 3000 ms later, and the billing state observer then reacts to whatever state the service
        // reports.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                billingManager.startService();
            }
        }, 3000);
    }

    /**
     * Set custom views in price text
     *
     * @param details The details of the product
     * @param resId   The price view resource id
     */
    private void setPriceText(ProductDetails details, int resId) {
        try {
            // Calls with null details or made before the view is inflated do nothing.
            if (details != null && rootView != null) {
                SoodexApp.setDebugValue("cs.ws.cg_PF", details.a());

                // Takes the string from details.b().a(). When its third-last character is not a
                // digit, the last two characters are drawn raised at 60% size. For example, "4,99"
                // becomes "4," with a small raised "99", while "1999" stays unchanged. A string
                // shorter than three characters makes substring throw, and the catch then disables
                // the view.
                String price = details.b().a();
                SpannableString s = new SpannableString(price);
                if (!price.substring(price.length() - 3, price.length() - 2).matches("[0-9]")) {
                    s.setSpan(new SuperscriptSpan(), price.length() - 2, price.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    s.setSpan(new RelativeSizeSpan(0.6f), price.length() - 2, price.length(), 0);
                }
                ((TextView_Soodex) rootView.findViewById(resId)).setText(s);
                ((LinearLayout) rootView.findViewById(resId).getParent()).setTag(details.c());
                // Price views are enabled only once their details have arrived.
                rootView.findViewById(resId).setEnabled(true);
            }
        } catch (Exception e) {
            SoodexApp.logException(e);
            // On any failure the price view is disabled, so a pack whose price could not be shown
            // looks unavailable.
            rootView.findViewById(resId).setEnabled(false);
        }
    }

    /**
     * Set all views related to About Pro button if the user has pro premium
     */
    private void setupAboutPro() {
        // Pro users get a different background on price views 3 to 6 and no About Pro section.
        // Other users get a button that opens AboutProDialog.
        if (UserMgr.isPro()) {
            getView().findViewById(R.id.purchase_tvGemPack3Price).setBackgroundResource(R.drawable.ic_purchase_price_bg);
            getView().findViewById(R.id.purchase_tvGemPack4Price).setBackgroundResource(R.drawable.ic_purchase_price_bg);
            getView().findViewById(R.id.purchase_tvGemPack5Price).setBackgroundResource(R.drawable.ic_purchase_price_bg);
            getView().findViewById(R.id.purchase_tvGemPack6Price).setBackgroundResource(R.drawable.ic_purchase_price_bg);
            getView().findViewById(R.id.purchase_layAboutPro).setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.purchase_btnAboutPro).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoodexApp.getSoundMgr().playClick();
                    try {
                        ((MainActivity) getActivity()).showDialog(new AboutProDialog(), AboutProDialog.dialogTag, false, true);
                    } catch (Exception e) {
                        SoodexApp.logException(e);
                    }
                }
            });
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The fullscreen flag is set on the activity's window, so it affects the whole window, and
        // nothing in this class clears it. The language is applied before the layout is inflated.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        LanguageMgr.applyLanguage(getActivity());

        // Kept in a field because applyLockState and setPriceText work through rootView and skip
        // their work while it is null.
        rootView = inflater.inflate(R.layout.frag_purchase, container, false);
        statusBar = rootView.findViewById(R.id.purchase_statusBar);

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Order matters here: observeBilling needs the view lifecycle owner, which exists only
        // from this callback on, and refreshUi needs the statusBar found in onCreateView.
        billingManager = ((SoodexApp) getActivity().getApplication()).getBillingManager();
        // Without a billing manager only an error message is shown. No observers, pack listeners
        // or refresh are set up, so every pack stays inert.
        if (billingManager != null) {
            // Starts unlocked; the billing state observer then moves the overlay as states arrive.
            setLockCode(LockCode.UNLOCKED);

            // A failed subscription sends the player back to the game, but the listeners and
            // refresh below still run.
            if (!observeBilling()) {
                ((MainActivity) getActivity()).returnToGame();
            }

            setPackClickListeners();
            refreshUi();

        } else {
            ((MainActivity) getActivity()).showMessage(MainActivity.MsgType.ERROR, getString(R.string.PU_errorTimeoutDisconnected));
        }
    }

    /**
     * Refresh all visible elements in the screen
     */
    public void refreshUi() {
        // Mode 5 and the status bar callbacks are applied again on every refresh, not just once.
        statusBar.setMode(5);
        statusBar.setStatusBarCallbacks(statusBarCallbacks);

        /* Gold prices */
        updateGoldPriceColors();

        // Disabled views are not re-enabled anywhere in this method, so the restriction holds for
        // the life of the view.
        if (restricted) {
            getView().findViewById(R.id.purchase_layGemPack01).setEnabled(false);
            getView().findViewById(R.id.purchase_tvGemPack1Price).setEnabled(false);
            getView().findViewById(R.id.purchase_layGemPack02).setEnabled(false);
            getView().findViewById(R.id.purchase_tvGemPack2Price).setEnabled(false);

            getView().findViewById(R.id.purchase_layGoldTitle).setVisibility(View.GONE);
            getView().findViewById(R.id.purchase_layGoldPacks).setVisibility(View.GONE);
        }

        setupAboutPro();
    }

    /**
     * Use this to apply some lock and messages
     *
     * @param lockCode The lock code to apply
     */
    public void setLockCode(LockCode lockCode) {
        // Codes set this way carry no message, so ERROR set through here keeps the previous error
        // text.
        applyLockState(lockCode, null);
    }

    /**
     * Each case picks which of the lock, error and unavailable panels is shown. Codes without a
     * case, currently ERROR_UNAVAILABLE, reach the default branch. The error panel's OK listener
     * is replaced per case, so its action always follows the latest error code. Any exception is
     * reported with the stored code and the requested code.
     */
    public void applyLockState(LockCode lockCode, String errorMsg) {
        try {
            if (rootView != null) {
                this.lockCode = lockCode;
                switch (lockCode) {
                    case UNLOCKED:
                        ((TextView_Soodex) rootView.findViewById(R.id.purchaseLock_tvDescription)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);

                        rootView.findViewById(R.id.purchaseUnavailable_layRoot).setVisibility(View.GONE);
                        rootView.findViewById(R.id.purchaseLock_layRoot).setVisibility(View.GONE);
                        rootView.findViewById(R.id.purchaseError_layRoot).setVisibility(View.GONE);
                        break;
                    case LOADING:
                        // The lock panel shows a progress bar and a status text while the tap is
                        // handled.
                        rootView.findViewById(R.id.purchaseLock_pb).setVisibility(View.VISIBLE);
                        ((TextView_Soodex) rootView.findViewById(R.id.purchaseLock_tvDescription)).setText(getString(R.string.PU_loading));

                        rootView.findViewById(R.id.purchaseLock_pb).setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.purchaseUnavailable_layRoot).setVisibility(View.GONE);
                        rootView.findViewById(R.id.purchaseLock_layRoot).setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.purchaseError_layRoot).setVisibility(View.GONE);
                        break;
                    case WAITING_PAYMENT:
                        rootView.findViewById(R.id.purchaseLock_pb).setVisibility(View.VISIBLE);
                        ((TextView_Soodex) rootView.findViewById(R.id.purchaseLock_tvDescription)).setText(getString(R.string.PU_purchasingWaiting));

                        rootView.findViewById(R.id.purchaseLock_pb).setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.purchaseUnavailable_layRoot).setVisibility(View.GONE);
                        rootView.findViewById(R.id.purchaseLock_layRoot).setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.purchaseError_layRoot).setVisibility(View.GONE);
                        break;
                    case PURCHASING:
                        rootView.findViewById(R.id.purchaseLock_pb).setVisibility(View.VISIBLE);
                        ((TextView_Soodex) rootView.findViewById(R.id.purchaseLock_tvDescription)).setText(getString(R.string.PU_purchasing));

                        rootView.findViewById(R.id.purchaseLock_pb).setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.purchaseUnavailable_layRoot).setVisibility(View.GONE);
                        rootView.findViewById(R.id.purchaseLock_layRoot).setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.purchaseError_layRoot).setVisibility(View.GONE);
                        break;
                    // On success the progress bar is hidden and refreshUi redraws the gold colors
                    // and counters for the new balance. Billing restarts three seconds later, and
                    // the code stays PURCHASE_OK, blocking taps, until another state arrives.
                    case PURCHASE_OK:
                        ((TextView_Soodex) rootView.findViewById(R.id.purchaseLock_tvDescription)).setText(getString(R.string.PU_purchasingOk));
                        ((TextView_Soodex) rootView.findViewById(R.id.purchaseLock_tvDescription)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 35);

                        rootView.findViewById(R.id.purchaseLock_pb).setVisibility(View.INVISIBLE);
                        rootView.findViewById(R.id.purchaseUnavailable_layRoot).setVisibility(View.GONE);
                        rootView.findViewById(R.id.purchaseLock_layRoot).setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.purchaseError_layRoot).setVisibility(View.GONE);

                        refreshUi();
                        scheduleBillingRetry();
                        break;
                    case PURCHASE_PENDING:
                        ((TextView_Soodex) rootView.findViewById(R.id.purchaseError_tvTitle)).setText(getString(R.string.PU_errorTitleDelay));
                        ((TextView_Soodex) rootView.findViewById(R.id.purchaseError_tvDescription)).setText(getString(R.string.PU_purchaseErrorPending));

                        rootView.findViewById(R.id.purchaseUnavailable_layRoot).setVisibility(View.GONE);
                        rootView.findViewById(R.id.purchaseLock_layRoot).setVisibility(View.GONE);
                        rootView.findViewById(R.id.purchaseError_layRoot).setVisibility(View.VISIBLE);

                        // OK replaces the error panel with the unavailable panel showing the
                        // pending text. lockCode stays PURCHASE_PENDING, so pack taps are still
                        // ignored.
                        rootView.findViewById(R.id.purchaseError_tvBtnOk).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                SoodexApp.getSoundMgr().playClick();
                                rootView.findViewById(R.id.purchaseUnavailable_layRoot).setVisibility(View.VISIBLE);
                                ((TextView_Soodex) rootView.findViewById(R.id.purchaseUnavailable_tvDescription)).setText(R.string.PU_purchaseErrorPending);
                                rootView.findViewById(R.id.purchaseError_layRoot).setVisibility(View.GONE);
                            }
                        });
                        break;
                    // The cancelled text stays on the lock panel while billing restarts after
                    // three seconds; taps resume once a state sets UNLOCKED.
                    case PURCHASE_CANCELLED:
                        ((TextView_Soodex) rootView.findViewById(R.id.purchaseLock_tvDescription)).setText(getString(R.string.PU_purchasingCancelled));

                        rootView.findViewById(R.id.purchaseLock_pb).setVisibility(View.INVISIBLE);
                        rootView.findViewById(R.id.purchaseUnavailable_layRoot).setVisibility(View.GONE);
                        rootView.findViewById(R.id.purchaseLock_layRoot).setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.purchaseError_layRoot).setVisibility(View.GONE);
                        scheduleBillingRetry();
                        break;
                    case ERROR_INTERNET:
                        ((TextView_Soodex) rootView.findViewById(R.id.purchaseError_tvDescription)).setText(getString(R.string.errmsg_NoInternet));

                        rootView.findViewById(R.id.purchaseUnavailable_layRoot).setVisibility(View.GONE);
                        rootView.findViewById(R.id.purchaseLock_layRoot).setVisibility(View.GONE);
                        rootView.findViewById(R.id.purchaseError_layRoot).setVisibility(View.VISIBLE);

                        // OK refreshes and hides the panel but leaves lockCode at ERROR_INTERNET.
                        rootView.findViewById(R.id.purchaseError_tvBtnOk).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                SoodexApp.getSoundMgr().playClick();
                                refreshUi();
                                rootView.findViewById(R.id.purchaseError_layRoot).setVisibility(View.GONE);
                            }
                        });
                        break;
                    case ERROR_ACCOUNT:
                        ((TextView_Soodex) rootView.findViewById(R.id.purchaseError_tvDescription)).setText(getString(R.string.errmsg_authentication_reopen));

                        rootView.findViewById(R.id.purchaseUnavailable_layRoot).setVisibility(View.GONE);
                        rootView.findViewById(R.id.purchaseLock_layRoot).setVisibility(View.GONE);
                        rootView.findViewById(R.id.purchaseError_layRoot).setVisibility(View.VISIBLE);

                        // OK opens the login screen and hides the panel; lockCode stays
                        // ERROR_ACCOUNT.
                        rootView.findViewById(R.id.purchaseError_tvBtnOk).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                SoodexApp.getSoundMgr().playClick();
                                ((MainActivity) getActivity()).showLogin(true);
                                rootView.findViewById(R.id.purchaseError_layRoot).setVisibility(View.GONE);
                            }
                        });
                        break;
                    case ERROR:
                        // A null message leaves the description the error panel last showed.
                        if (errorMsg != null) {
                            ((TextView_Soodex) rootView.findViewById(R.id.purchaseError_tvDescription)).setText(errorMsg);
                        }

                        rootView.findViewById(R.id.purchaseUnavailable_layRoot).setVisibility(View.GONE);
                        rootView.findViewById(R.id.purchaseLock_layRoot).setVisibility(View.GONE);
                        rootView.findViewById(R.id.purchaseError_layRoot).setVisibility(View.VISIBLE);

                        // OK restarts the billing service and leaves the shop, rather than just
                        // closing the panel.
                        rootView.findViewById(R.id.purchaseError_tvBtnOk).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                SoodexApp.getSoundMgr().playClick();
                                billingManager.startService();
                                ((MainActivity) getActivity()).returnToGame();
                            }
                        });
                        break;
                    default:
                        // Shown for any code without its own case, including ERROR_UNAVAILABLE.
                        rootView.findViewById(R.id.purchaseUnavailable_layRoot).setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.purchaseLock_pb).setVisibility(View.INVISIBLE);
                        ((TextView_Soodex) rootView.findViewById(R.id.purchaseUnavailable_tvDescription)).setText(R.string.PU_errorBillingUnavailable);

                        rootView.findViewById(R.id.purchaseLock_layRoot).setVisibility(View.GONE);
                        rootView.findViewById(R.id.purchaseError_layRoot).setVisibility(View.GONE);
                        break;
                }
            }
        } catch (Exception e) {
            // Because lockCode is assigned before the switch runs, both values in this report are
            // usually the requested code.
            SoodexApp.reportException(e, "CurrentLock:" + this.lockCode + " LockCode: " + lockCode);
        }
    }

    /**
     * Update gold pack prices colors according to the player's balance
     */
    public void updateGoldPriceColors() {
        // Skipped when there is no view. All three gold prices start in the normal color, then the
        // chain turns red every pack the coin balance cannot cover. The chain treats prices as
        // rising from pack 1 to pack 3, since a balance below pack 1 marks all three. For example,
        // with prices 100, 250 and 500 and 300 coins, only pack 3 turns red.
        if (getView() != null) {
            statusBar.refreshCounters();

            // Resources.getColor(int, Theme) exists only from API 23 (M); older devices use the
            // one-argument form.
            int cPrice = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? getResources().getColor(R.color.sdx_text_common_alt) : getResources().getColor(R.color.sdx_text_common_alt, null);
            int ncPrice = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? getResources().getColor(R.color.sdx_text_red) : getResources().getColor(R.color.sdx_text_red, null);

            ((TextView_Soodex) getView().findViewById(R.id.purchase_tvGoldPack1Price)).setTextColor(cPrice);
            ((TextView_Soodex) getView().findViewById(R.id.purchase_tvGoldPack2Price)).setTextColor(cPrice);
            ((TextView_Soodex) getView().findViewById(R.id.purchase_tvGoldPack3Price)).setTextColor(cPrice);

            if (UserMgr.getCoins() < Integer.valueOf(getString(R.string.PU_goldPack1_Price))) {
                ((TextView_Soodex) getView().findViewById(R.id.purchase_tvGoldPack1Price)).setTextColor(ncPrice);
                ((TextView_Soodex) getView().findViewById(R.id.purchase_tvGoldPack2Price)).setTextColor(ncPrice);
                ((TextView_Soodex) getView().findViewById(R.id.purchase_tvGoldPack3Price)).setTextColor(ncPrice);
            } else if (UserMgr.getCoins() < Integer.valueOf(getString(R.string.PU_goldPack2_Price))) {
                ((TextView_Soodex) getView().findViewById(R.id.purchase_tvGoldPack2Price)).setTextColor(ncPrice);
                ((TextView_Soodex) getView().findViewById(R.id.purchase_tvGoldPack3Price)).setTextColor(ncPrice);
            } else if (UserMgr.getCoins() < Integer.valueOf(getString(R.string.PU_goldPack3_Price))) {
                ((TextView_Soodex) getView().findViewById(R.id.purchase_tvGoldPack3Price)).setTextColor(ncPrice);
            }
        }
    }

    /**
     * Check and advise the player if a purchase can be performed
     *
     * @return true if the device is online and the user is logged in
     */
    private boolean canPurchase() {
        // Returns true only when the device is online and a user is signed in. Otherwise it shows
        // the no-internet message, or opens login, and returns false.
        if (SoodexApp.isOnline()) {
            if (SoodexApp.getCurrentUser() != null) {
                return true;
            } else {
                ((MainActivity) getActivity()).showLogin(true);
            }
        } else {
            ((MainActivity) getActivity()).showMessage(MainActivity.MsgType.ERROR, getString(R.string.errmsg_NoInternet));
        }
        return false;
    }

    /**
     * States shown by applyLockState. Only UNLOCKED lets pack taps through, and ERROR is the only
     * code that carries a message.
     */
    public enum LockCode {
        UNLOCKED, LOADING, WAITING_PAYMENT, PURCHASING, PURCHASE_OK, PURCHASE_PENDING, PURCHASE_CANCELLED, ERROR_UNAVAILABLE, ERROR_INTERNET, ERROR_ACCOUNT, ERROR
    }
}
