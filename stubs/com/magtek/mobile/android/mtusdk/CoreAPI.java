/* Stand-in for the card reader SDK's CoreAPI: the scan for readers. */
package com.magtek.mobile.android.mtusdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class CoreAPI {
    /**
     * No reader can be reached here, so the scan finds none: a new, empty, mutable list is passed
     * to the callback and returned.
     */
    public static List<IDevice> getDeviceList(Context context, DeviceType type, IDeviceListCallback callback) {
        List<IDevice> devices = new ArrayList<>();
        callback.onDeviceList(devices);
        return devices;
    }
}
