/*
 * Stand-in for the card reader SDK's SessionManager: keeps the discovered readers and the selected
 * one, opens and closes its control, and hands it transactions, reporting each step to the
 * listener as "ConnectionState" and "TransactionStatus" events.
 */
package com.magtek.mobile;

import android.content.Context;

import com.magtek.mobile.android.mtusdk.ConnectionState;
import com.magtek.mobile.android.mtusdk.IDevice;
import com.magtek.mobile.android.mtusdk.IDeviceControl;
import com.magtek.mobile.android.mtusdk.Transaction;

import java.util.ArrayList;
import java.util.List;

public class SessionManager {
    /** Readers found by the last scan; selectDevice indexes into this list. */
    public List<IDevice> discoveredDevices = new ArrayList<>();
    /** Set by the app before a transaction; this stand-in has no NFC reading to restrict. */
    public boolean mNFCReadOnlyMode;

    private IEventListener listener;
    private IDevice selected;

    public SessionManager(Context context) {
    }

    public void setEventListener(IEventListener listener) {
        this.listener = listener;
    }

    /** Selects the discovered reader at index; an index outside the list leaves no selection. */
    public void selectDevice(int index) {
        selected = index >= 0 && index < discoveredDevices.size() ? discoveredDevices.get(index) : null;
    }

    public IDevice getDevice() {
        return selected;
    }

    /** Opens the selected reader's control; nothing happens without a reader or control. */
    public void connectDevice() {
        IDeviceControl control = selected == null ? null : selected.getDeviceControl();
        if (control == null) return;
        control.open();
        report("ConnectionState", selected.getConnectionState().toString());
    }

    public boolean isConnected() {
        return selected != null && selected.getConnectionState() == ConnectionState.Connected;
    }

    public void disconnectDevice() {
        IDeviceControl control = selected == null ? null : selected.getDeviceControl();
        if (control == null) return;
        control.close();
        report("ConnectionState", selected.getConnectionState().toString());
    }

    /**
     * Hands the transaction to the connected reader and reports that it started, with its amount.
     * The two flags (the app always passes false) change nothing here.
     */
    public void startTransaction(Transaction transaction, boolean flag1, boolean flag2) {
        if (isConnected() && selected.startTransaction(transaction)) {
            report("TransactionStatus", "transaction_started,Transaction Started," + transaction.getAmount());
        }
    }

    /** Cancels the selected reader's started transaction, if any, and reports it cancelled. */
    public void cancelTransaction() {
        Transaction cancelled = selected == null ? null : selected.cancelTransaction();
        if (cancelled != null) {
            report("TransactionStatus", "transaction_cancelled,Transaction Cancelled," + cancelled.getAmount());
        }
    }

    private void report(String type, String value) {
        if (listener != null) listener.onEvent(type, value);
    }
}
