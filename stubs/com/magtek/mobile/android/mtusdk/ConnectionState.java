/* Stand-in for the card reader SDK's ConnectionState: whether a reader's link is up. */
package com.magtek.mobile.android.mtusdk;

public enum ConnectionState {
    Disconnected,
    Connected
}
