/* Stand-in for the card reader SDK's IDevice: one card reader. */
package com.magtek.mobile.android.mtusdk;

public interface IDevice {
    String Name();

    DeviceInfo getDeviceInfo();

    ConnectionInfo getConnectionInfo();

    ConnectionState getConnectionState();

    IDeviceControl getDeviceControl();

    DeviceCapabilities getCapabilities();

    /** Takes the transaction to run; false when the reader cannot take it. */
    boolean startTransaction(Transaction transaction);

    /** Drops the started transaction and returns it, or null when none was started. */
    Transaction cancelTransaction();
}
