/*
 * Connects a Flutter app to a MagTek card reader library through one method channel and one event
 * channel. Dart calls arrive in handleMethodCall, which dispatches on the method name to MagTekLib
 * and replies on the MethodChannel.Result. Scanning and auto-connect run in coroutines, and
 * scanDevices turns the library's callback into a suspending call. Library callbacks and the
 * handler's own progress notes all pass through emitEvent. The only shared state is the event
 * sink: onListen sets it and onCancel clears it.
 */
package com.melleto.main.handlers.magtek

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.util.Log
import com.magtek.mobile.IEventListener
import com.melleto.magteklib.DeviceInfoDto
import com.melleto.magteklib.MagTekAddress
import com.melleto.magteklib.MagTekLib
import com.melleto.magteklib.MagTekResult
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.lang.reflect.InvocationTargetException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Building an instance registers the method handler, the stream handler and itself as the library
 * listener. A second instance on the same engine replaces the channel handlers of the first,
 * because each channel name keeps only one handler.
 */
class MagTekHandler(flutterEngine: FlutterEngine, val activity: Activity) :
    IEventListener {

    private val magTekLib: MagTekLib
    /**
     * Null whenever no Dart listener is subscribed. While it is null, emitEvent only logs.
     */
    private var magTekEventSink: EventChannel.EventSink? = null

    init {
        magTekLib = MagTekLib(activity.baseContext)
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "<magtek>").setMethodCallHandler { call, result ->
            handleMethodCall(call, result)
        }

        EventChannel(flutterEngine.dartExecutor.binaryMessenger, "<magtek>/events").setStreamHandler(object :
            EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                magTekEventSink = events
            }

            override fun onCancel(arguments: Any?) {
                magTekEventSink = null
            }
        })

        // From this point on, library callbacks reach onEvent and onError.
        magTekLib.setListener(this)
    }


    override fun onEvent(type: String, value: String) {
        emitEvent(type, value)
    }

    override fun onError(code: String, message: String) {
        // Library errors join the event path under type "Error", which emitEvent turns into a
        // stream error. For example, code 7 with message "busy" gives the value "7: busy".
        emitEvent("Error", "$code: $message")
    }

    private fun emitEvent(type: String, value: String) {
        Log.i("MagTek", "$type: $value")
        if (magTekEventSink == null) return
        // EventSink must be used on the platform main thread, and library callbacks may arrive on
        // other threads, so the emit is posted to the UI thread. The sink is read again inside the
        // runnable because onCancel may clear it after the check above.
        activity.runOnUiThread {
            // The type is compared without regard to case, so "Error" and "ERROR" both become a
            // stream error with code ERROR. Any other type becomes a map whose timestamp is taken
            // when the runnable runs.
            if(type.lowercase() == "error"){
                magTekEventSink?.error("ERROR",value,null)
            }else{
                magTekEventSink?.success(
                    mapOf(
                        "type" to type,
                        "value" to value,
                        "timestamp" to System.currentTimeMillis()
                    )
                )
            }

        }

    }

    /**
     * Calls with no matching branch get notImplemented. Pairs such as connectDevice and
     * connectSelectedDevice share one branch, so they behave the same.
     */
    private fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Log.i("MagTek", "method=${call.method} args=${call.arguments}")
        when (call.method) {
            "scanDevices" -> {
                // Each call gets a new scope that is not tied to the activity's lifecycle. This
                // method returns at once, and the reply is sent later, when the scan callback
                // resumes the coroutine.
                CoroutineScope(Dispatchers.Main).launch {
                    try {
                        val devices = scanDevices()
                        result.success(devices.map { deviceToMap(it) })
                    } catch (e: Exception) {
                        result.error("SCAN_ERROR", e.message, null)
                    }
                }
            }
            "autoConnectDevice" -> {
                CoroutineScope(Dispatchers.Main).launch {
                    try {
                        // These Starting and Finish events bracket the whole sequence.
                        // autoConnectDevice emits its own step events in between, on the same
                        // stream.
                        emitEvent("AutoConnect", "Starting")
                        val device = autoConnectDevice()
                        emitEvent("AutoConnect", "Finish")
                        // When no device results, deviceToMap turns null into an empty map, so
                        // Dart receives {} rather than null.
                        result.success(deviceToMap(device))
                    } catch (e: Exception) {
                        emitEvent("DeviceError", e.message ?: "autoConnectDevice error")
                        result.error("DeviceError", e.message, null)
                    }
                }
            }
            "getDevice" -> {
                try {
                    val device = magTekLib.getDevice()
                    result.success(deviceToMap(device))
                } catch (e: Exception) {
                    emitEvent("DeviceError", e.message ?: "getDevice Unknown error")
                    result.error("DeviceError", e.message, null)
                }
            }
            "getConnectionState" -> {
                // The library's state value is passed to Dart unchanged.
                result.success(magTekLib.getCurrentConnectionState())
            }
            "disconnectSelectedDevice", "disconnectDevice" -> {
                try {
                    magTekLib.disconnectDevice()
                    result.success(true)
                } catch (e: Exception) {
                    emitEvent("DeviceError", e.message ?: "disconnectDevice Unknown error")
                    result.error("DeviceError", e.message, null)
                }
            }
            "connectSelectedDevice", "connectDevice" -> {
                try {
                    connectDevice()
                    result.success(true)
                } catch (e: Exception) {
                    emitEvent("DeviceError", e.message ?: "connectDevice error")
                    result.error("DeviceError", e.message, null)
                }
            }
            "selectDeviceByAddress" -> {
                // A missing or empty address is rejected before the library is asked. A valid
                // address that matches no device replies null, not an empty map.
                val address = call.argument<String>("address")
                if (address.isNullOrEmpty()) {
                    emitEvent("DeviceError", "Device address is invalid")
                    result.error("DeviceError", "Device address is invalid", null)
                    return
                }
                val device = magTekLib.selectDeviceByAddress(address)
                result.success(device?.let { deviceToMap(it) })
            }
            "removeBond" -> {
                val address = call.argument<String>("address")
                if (address.isNullOrEmpty()) {
                    result.error("DeviceError", "Device address is invalid", null)
                    return
                }
                try {
                    // Exceptions thrown by the reflective call in removeBond are caught here and
                    // reported as DeviceError.
                    result.success(removeBond(address))
                } catch (e: Exception) {
                    emitEvent("DeviceError", e.message ?: "removeBond error")
                    result.error("DeviceError", e.message, null)
                }
            }
            "getSelectedDevice" -> {
                // A null device replies an empty map.
                result.success(deviceToMap(magTekLib.getDevice()))
            }
            "selectDevice" -> {
                // The index goes to the library as given; a null device from it replies null.
                val index = call.argument<Int>("index")
                if (index == null) {
                    emitEvent("DeviceError", "Device index is invalid")
                    result.error("DeviceError", "Device index is invalid", null)
                    return
                }
                val device = selectDevice(index)
                result.success(device?.let { deviceToMap(it) })
            }
            "cancelTransaction" -> {
                try {
                    magTekLib.cancelTransaction()
                    result.success(true)
                } catch (e: Exception) {
                    emitEvent(
                        "TransactionError",
                        e.message ?: "cancelTransaction Unknown error"
                    )
                    result.error("TransactionError", e.message, null)
                }
            }
            "configureNativeTransaction" -> {
                try {
                    // An argument the Dart side omits arrives as null and is passed on as null.
                    magTekLib.configureTransaction(
                        quickChip = call.argument<Boolean?>("quickChip"),
                        emvOnly = call.argument<Boolean?>("emvOnly"),
                        displayAmountForQuickChip = call.argument<Boolean?>("displayAmountForQuickChip")
                    )
                    result.success(true)
                } catch (e: Exception) {
                    result.error("TransactionError", e.message, null)
                }
            }
            "startTransaction" -> {
                // When Dart omits them, the amount defaults to "0.00" and the transaction type to
                // 0.
                val amount = call.argument<String>("amount") ?: "0.00"
                val type = call.argument<Int>("transactionType") ?: 0
                try {
                    // A disconnected reader and a thrown exception both reply false rather than a
                    // channel error. The reason goes out only as a TransactionError event.
                    if (!magTekLib.isDeviceConnected()) {
                        emitEvent("TransactionError", "Reader not connected")
                        result.success(false)
                        return
                    }
                    magTekLib.startTransaction(amount, type)
                    result.success(true)
                } catch (e: Exception) {
                    emitEvent(
                        "TransactionError",
                        e.message ?: "startTransaction Unknown error"
                    )
                    result.success(false)
                }
            }
            "emulatePayment" -> {
                val amount = call.argument<String>("amount") ?: "0.00"
                // Missing options become an empty map, so the library always receives a non-null
                // map.
                val options = call.argument<Map<String, Any?>>("options") ?: emptyMap()
                try {
                    // The reply is true once the emulation has been launched on the IO dispatcher,
                    // not once it has finished, so a later failure comes as a TransactionError
                    // event.
                    CoroutineScope(Dispatchers.IO).launch {
                        try {
                            magTekLib.emulatePayment(amount, options)
                        } catch (e: Exception) {
                            emitEvent("TransactionError", e.message ?: "emulatePayment Unknown error")
                        }
                    }
                    result.success(true)
                } catch (e: Exception) {
                    result.error("TransactionError", e.message, null)
                }
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Suspends until the library's callback resumes it with the device list or throws the error's
     * throwable. The caller's catch turns that throwable into SCAN_ERROR or DeviceError.
     */
    private suspend fun scanDevices(): List<DeviceInfoDto> =
        suspendCancellableCoroutine { continuation ->
            magTekLib.scanDevices { r ->
                when (r) {
                    is MagTekResult.Success -> continuation.resume(r.data)
                    is MagTekResult.Error -> continuation.resumeWithException(r.throwable)
                }
            }
        }

    private fun selectDevice(index: Int): DeviceInfoDto? =
        magTekLib.selectDevice(index)

    private fun connectDevice() {
        magTekLib.connectDevice()
    }

    /**
     * Returns false when there is no Bluetooth adapter. Returns true when the address resolves to
     * no MAC or the device is not bonded, since there is nothing to clear. Otherwise returns what
     * the hidden method returns, and false if that is not a Boolean.
     */
    @SuppressLint("MissingPermission")
    @Throws(IllegalAccessException::class, NoSuchMethodException::class, InvocationTargetException::class)
    private fun removeBond(address: String): Boolean {
        val bluetoothManager = activity.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter = bluetoothManager?.adapter
        if (adapter == null) {
            Log.w("MagTek", "removeBond: no Bluetooth adapter")
            return false
        }
        val mac = resolveBondMac(adapter, address)
        if (mac == null) {
            Log.i("MagTek", "removeBond: $address not bonded / no MAC resolved")
            return true
        }
        // Builds the device object from the resolved MAC, so the bond state read below is the
        // adapter's view of that MAC.
        val bonded = adapter.getRemoteDevice(mac)
        if (bonded.bondState == BluetoothDevice.BOND_NONE) {
            Log.i("MagTek", "removeBond: $mac not bonded, nothing to clear")
            return true
        }
        // BluetoothDevice.removeBond is not public API, so it is called via reflection
        val removed = bonded.javaClass.getMethod("removeBond").invoke(bonded) as? Boolean ?: false
        Log.i("MagTek", "removeBond: mac=$mac removed=$removed bondState=${bonded.bondState}")
        return removed
    }

    /**
     * A MAC found directly in the address wins. Otherwise the bonded devices are walked, and the
     * first one whose name matches the normalized address, or whose MAC matches the raw address,
     * supplies its MAC. Null means no match.
     */
    @SuppressLint("MissingPermission")
    private fun resolveBondMac(adapter: BluetoothAdapter, address: String): String? {
        MagTekAddress.extractMac(address)?.let { return it }
        val normalized = MagTekAddress.normalize(address)
        // orEmpty treats a null bonded set as having no devices, which leads to the null return.
        for (device in adapter.bondedDevices.orEmpty()) {
            val name = device.name.orEmpty()
            if (MagTekAddress.matches(name, normalized) ||
                MagTekAddress.matches(device.address, address)
            ) {
                Log.i("MagTek", "resolveBondMac: $address -> ${device.address} (name=$name)")
                return device.address
            }
        }
        return null
    }

    /**
     * With no prior device, it scans, selects the first result and connects. With a prior device,
     * it connects only if the library reports it disconnected. It returns null when the scan finds
     * nothing or the selection fails. The 100 ms pauses space out the events, and after
     * connectDevice the call returns 2000 ms later without checking the connection state.
     */
    private suspend fun autoConnectDevice(): DeviceInfoDto? {
        var device = magTekLib.getDevice()
        emitEvent("AutoConnect", "Finish - there is a prev device = ${if (device == null) "FALSE" else "TRUE"}")
        delay(100)

        if (device == null) {
            emitEvent("AutoConnect", "Starting - scan devices")
            val devices = scanDevices()
            emitEvent("AutoConnect", "Finish - there are ${devices.size} devices")
            delay(100)
            if (devices.isEmpty()) return device

            emitEvent("AutoConnect", "Starting - select device")
            delay(100)
            // Index 0 is the first device in the library's list from the scan just made.
            device = selectDevice(0)
            emitEvent("AutoConnect", "Finish - selected device. result:  ${if (device == null) "FALSE" else "TRUE"}")
            delay(100)
            if (device == null) return device

            emitEvent("AutoConnect", "Starting - connect device")
            delay(100)
            connectDevice()

            emitEvent("AutoConnect", "Finish - connected device")
            delay(2000)
            return device
        }

        if (!magTekLib.isDeviceConnected()) {
            emitEvent("AutoConnect", "Starting - connect device")
            delay(100)
            connectDevice()

            emitEvent("AutoConnect", "Finish - connected device")
            delay(2000)
            return device
        }

        // Already connected: the prior device is returned without touching the connection.
        return device
    }

    /**
     * A null device gives an empty map. A null name falls back to the address, so "name" is null
     * only when the address is also null.
     */
    private fun deviceToMap(device: DeviceInfoDto?): Map<String, Any?> {
        if (device == null) return emptyMap()
        return mapOf(
            "name" to (device.name ?: device.address),
            "address" to device.address,
            "deviceType" to device.deviceType,
            "connectionType" to device.connectionType,
            "connectionState" to device.connectionState,
        )
    }
}
