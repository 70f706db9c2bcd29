// Stand-in for the ad SDK's mediation test suite (an ad service, outside code, not served here):
// it records and logs each launch.
package com.google.android.ads.mediationtestsuite;

import android.content.Context;
import android.util.Log;

public class MediationTestSuite {
    private static int launches;

    public static void launch(Context context) {
        launches++;
        Log.i("MediationTestSuite", "launched from " + context);
    }

    public static int getLaunches() {
        return launches;
    }
}
