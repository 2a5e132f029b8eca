package com.valtetor.soodexgame.tasks;

import com.valtetor.soodexgame.common.managers.WSMgr;

// reports a completed purchase to the game server off the main thread
public class TF_wsNewPurchase {

    /**
     * The caller is never told whether the send worked. Nothing here waits for the reply or
     * returns it.
     */
    public static void sendPurchase(final String signedData, final String signature, final String offerToken, final String offerDetails) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                new WSMgr().sendPurchase(signedData, signature, offerToken, offerDetails);
            }
        }).start();
    }
}
