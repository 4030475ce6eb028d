// Stand-in for the ShareSDK's MobSDK (no registry serves it): nothing to set up.
package com.mob;

import android.content.Context;

public class MobSDK {
    public static void init(Context context) {
    }
}
