package com.melleto.magteklib

import com.magtek.mobile.android.mtusdk.ConnectionInfo
import com.magtek.mobile.android.mtusdk.ConnectionState
import com.magtek.mobile.android.mtusdk.ConnectionType
import com.magtek.mobile.android.mtusdk.DeviceCapabilities
import com.magtek.mobile.android.mtusdk.DeviceInfo
import com.magtek.mobile.android.mtusdk.DeviceType
import com.magtek.mobile.android.mtusdk.IDevice
import com.magtek.mobile.android.mtusdk.IDeviceControl
import com.magtek.mobile.android.mtusdk.PaymentMethod
import com.magtek.mobile.android.mtusdk.Transaction

/**
 * The reader scanDevices offers when none is found: an MMS reader supporting MSR, contact and
 * contactless, whose control's open/close switch it between Connected and Disconnected. It takes
 * a transaction and holds it until cancelled or closed; no card is ever read.
 */
class EmulatedDevice : IDevice {
    private var state = ConnectionState.Disconnected
    private var transaction: Transaction? = null
    private val connectionInfo = ConnectionInfo(DeviceType.MMS, ConnectionType.BLE, ADDRESS)
    private val capabilities = DeviceCapabilities(
        listOf(PaymentMethod.MSR, PaymentMethod.Contact, PaymentMethod.Contactless)
    )
    private val control = object : IDeviceControl {
        override fun open() {
            state = ConnectionState.Connected
        }

        override fun close() {
            state = ConnectionState.Disconnected
            transaction = null
        }
    }

    override fun Name(): String = NAME
    override fun getDeviceInfo(): DeviceInfo = DeviceInfo(NAME)
    override fun getConnectionInfo(): ConnectionInfo = connectionInfo
    override fun getConnectionState(): ConnectionState = state
    override fun getDeviceControl(): IDeviceControl = control
    override fun getCapabilities(): DeviceCapabilities = capabilities

    override fun startTransaction(transaction: Transaction): Boolean {
        this.transaction = transaction
        return true
    }

    override fun cancelTransaction(): Transaction? = transaction.also { transaction = null }

    companion object {
        const val NAME = "Emulated Reader"
        const val ADDRESS = "EMULATED-READER"
    }
}
