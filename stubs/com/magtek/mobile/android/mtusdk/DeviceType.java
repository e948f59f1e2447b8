/* Stand-in for the card reader SDK's DeviceType: the reader family the app scans for. */
package com.magtek.mobile.android.mtusdk;

public enum DeviceType {
    MMS
}
