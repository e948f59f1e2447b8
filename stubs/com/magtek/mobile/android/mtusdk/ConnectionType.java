/* Stand-in for the card reader SDK's ConnectionType: how a reader is reached. */
package com.magtek.mobile.android.mtusdk;

public enum ConnectionType {
    BLE,
    USB
}
