/* Stand-in for the card reader SDK's device control: opens and closes a reader's link. */
package com.magtek.mobile.android.mtusdk;

public interface IDeviceControl {
    void open();

    void close();
}
