/* Stand-in for the PAX POSLink SDK's POSLinkAndroid: init records the comm setting new PosLinks start with. */
package com.pax.poslink;

import android.content.Context;

public class POSLinkAndroid {
    private static CommSetting sCommSetting = new CommSetting();

    public static void init(Context context, CommSetting commSetting) {
        sCommSetting = commSetting;
    }

    static CommSetting commSetting() {
        return sCommSetting;
    }
}
