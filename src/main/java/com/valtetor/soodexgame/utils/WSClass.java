/*
 * Plain holders for the game server's JSON replies, one nested class per call. Every class carries
 * an errorCode, and all but SyncGameProgress put their data in a nested Body under bodyData.
 * SyncUser, CoinTree and BuildStatus keep the server's clock in a private field that callers read
 * through getServerTime. Under Gson's default mapping, each field's name is the JSON key it is
 * filled from, so renaming a field changes what it reads.
 */
package com.valtetor.soodexgame.utils;

// the web service's JSON replies, read by WSMgr through Gson; times are server milliseconds
public class WSClass {

    /**
     * The full player record. It is the only reply whose Body holds the user id, the pro flag, the
     * game progress and the coin tree time.
     */
    public static class SyncUser {
        public int errorCode;
        private long serverTime;
        public Body bodyData;

        /**
         * Gson fills private fields by reflection, so serverTime needs no setter, and callers can
         * only read it.
         */
        public long getServerTime() { return serverTime; }

        // when the coin tree was last collected
        public long getCoinTreeTime() { return bodyData.coinTreeTime; }

        /**
         * This Body is read only after bodyData is set; with no bodyData, getCoinTreeTime throws.
         */
        public static class Body {
            public int soodexUserID, coins, gems, womParts, fertilizer, coinTreeLevel, womLevel;
            public boolean pro;
            public String gameProgress, buildProgress;
            public int workshopType, workshopID;
            public boolean workshopCompleted;
            public long workshopFinish;
            /**
             * This field is private, so it is reached only through SyncUser.getCoinTreeTime.
             */
            private long coinTreeTime;
        }
    }

    public static class SyncGameProgress {
        public int errorCode;
    }

    /**
     * The pro flag is spelled isPro here but pro in SyncUser.Body, so the two replies read
     * different JSON keys.
     */
    public static class NewPurchase {
        public int errorCode;
        public Body bodyData;

        public static class Body {
            public int coins, gems, womParts, fertilizer;
            public boolean isPro;
        }
    }

    public static class CoinTree {
        public int errorCode;
        private long serverTime;
        public Body bodyData;

        public long getServerTime() { return serverTime; }

        public static class Body {
            public int coins, gems, coinsCollected;
        }
    }

    /**
     * Its Body is SyncUser's without the user id, the pro flag, the game progress and the coin
     * tree time.
     */
    public static class BuildStatus {
        public int errorCode;
        private long serverTime;
        public Body bodyData;

        public long getServerTime() { return serverTime; }

        public static class Body {
            public int coins, gems, womParts, fertilizer, coinTreeLevel, womLevel;
            public String buildProgress;
            public int workshopType, workshopID;
            public boolean workshopCompleted;
            public long workshopFinish;
        }
    }
}
