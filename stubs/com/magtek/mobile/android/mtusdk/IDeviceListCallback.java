/* Stand-in for the card reader SDK's IDeviceListCallback: receives the readers a scan found. */
package com.magtek.mobile.android.mtusdk;

import java.util.List;

public interface IDeviceListCallback {
    void onDeviceList(List<IDevice> devices);
}
