// Stand-in for the in-app billing helper: no store here, so setup succeeds and the inventory is empty.
// Both answers come to the main thread ANSWER_DELAY ms after the call, as a store's service answers
// later than the first frame that builds the options menu.
package com.lanvoria.buyservice.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class IabHelper {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debug;
    public static final long ANSWER_DELAY = 500;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        debug = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        handler.postDelayed(new Runnable() {
            public void run() {
                if (debug) Log.d("IabHelper", "Setup successful.");
                listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
            }
        }, ANSWER_DELAY);
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        handler.postDelayed(new Runnable() {
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), new Inventory());
            }
        }, ANSWER_DELAY);
    }
}
