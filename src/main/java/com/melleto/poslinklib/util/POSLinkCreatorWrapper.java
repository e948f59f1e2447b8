package com.melleto.poslinklib.util;

import android.content.Context;

import com.melleto.poslinklib.config.SettingINI;
import com.pax.poslink.PosLink;

/** Creates PosLink instances configured from a settings file. */
public final class POSLinkCreatorWrapper {
    private POSLinkCreatorWrapper() {
    }

    public interface CreatorCallback {
        void onCreated(PosLink posLink);
    }

    /** Creates the PosLink for the settings file and hands it to the callback before returning. */
    public static void createSync(Context context, String settingFilePath, CreatorCallback callback) {
        PosLink posLink = new PosLink(context);
        posLink.SetCommSetting(SettingINI.getCommSettingFromFile(settingFilePath));
        callback.onCreated(posLink);
    }
}
