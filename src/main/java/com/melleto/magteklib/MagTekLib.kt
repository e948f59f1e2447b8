/*
 * Wraps a card-reader SDK session for an app: it finds readers, selects and connects one, and
 * starts or cancels payment transactions, reporting progress as string events to a single
 * listener. One SessionManager holds the shared state (discovered device list, selected device,
 * connection), so calls are expected in the order scanDevices, then selectDevice or
 * selectDeviceByAddress, then connectDevice, then startTransaction. Devices are handed to callers
 * as DeviceInfoDto records. When a scan finds no reader, an emulated device is put in the list;
 * separately, emulatePayment replays a fixed series of recorded events through the listener
 * without touching the session. Options set by configureTransaction stay in fields and are read by
 * every startTransaction.
 */
package com.melleto.magteklib

import android.content.Context
import android.util.Log
import com.magtek.mobile.IEventListener
import com.magtek.mobile.SessionManager
import com.magtek.mobile.android.mtusdk.ConnectionInfo
import com.magtek.mobile.android.mtusdk.CoreAPI
import com.magtek.mobile.android.mtusdk.DeviceType
import com.magtek.mobile.android.mtusdk.IDevice
import com.magtek.mobile.android.mtusdk.IDeviceListCallback
import com.magtek.mobile.android.mtusdk.PaymentMethod
import com.magtek.mobile.android.mtusdk.Transaction
import com.magtek.mobile.android.mtusdk.TransactionBuilder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay

class MagTekLib(private val context: Context) {
    private val tag = "MagTekLib"
    /**
     * Null until setListener is called; while it is null, emitEvent and emulatePayment drop their
     * events silently.
     */
    private var listener: IEventListener? = null
    /**
     * Created once from the context; every device and transaction call in this class goes through
     * this one instance.
     */
    private var sessionManager = SessionManager(context)
    /**
     * These three defaults hold until configureTransaction changes them, and every
     * startTransaction reads them.
     */
    private var transactionQuickChip: Boolean = true
    private var transactionEmvOnly: Boolean = true
    private var transactionDisplayAmountForQuickChip: Boolean = false

    /**
     * Stores the listener for this class's own events and also hands it to the session, so SDK
     * events reach the same receiver; set it before scanning or early events are lost.
     */
    fun setListener(listener: IEventListener) {
        this.listener = listener
        sessionManager.setEventListener(listener)
    }
    private fun emitEvent(type: String, data: String) {
        listener?.onEvent(type, data)
    }

    /**
     * Maps an SDK device to the DTO the caller sees; the enum fields are turned into their
     * toString forms.
     */
    fun iDeviceToDeviceInfo(device: IDevice): DeviceInfoDto {
        val conn: ConnectionInfo = device.connectionInfo
        return DeviceInfoDto(
            name = deviceName(device),
            address = conn.address,
            deviceType = conn.deviceType.toString(),
            connectionType = conn.connectionType.toString(),
            connectionState = device.connectionState.toString()
        )
    }

    /**
     * Picks the first non-blank name in order: Name(), then deviceInfo.name, then the address. For
     * example, Name() returning "  " trims to "" and is skipped, so a deviceInfo name of "Reader"
     * wins. If the address is also null, the result is "".
     */
    private fun deviceName(device: IDevice): String {
        device.Name()?.trim().takeIf { !it.isNullOrEmpty() }?.let { return it }
        device.deviceInfo?.name?.trim().takeIf { !it.isNullOrEmpty() }?.let { return it }
        return device.connectionInfo?.address.orEmpty()
    }

    /**
     * Runs on a new thread and calls the callback from that thread, not the caller's. Any
     * exception is caught and reported as a SCAN_ERROR result.
     */
    fun scanDevices(callback: (MagTekResult<List<DeviceInfoDto>>) -> Unit) {
        Thread {
            try {
                emitEvent("Scan", "Starting device scan")
                val latch = CountDownLatch(1)
                // The device list can arrive both as the return value and through the callback;
                // each non-null list overwrites discoveredDevices, so the later one wins. A list
                // called back after the wait has ended is dropped.
                val immediate: List<IDevice>? = CoreAPI.getDeviceList(
                    context,
                    DeviceType.MMS,
                    IDeviceListCallback { list ->
                        if (latch.count > 0) list?.let { sessionManager.discoveredDevices = it }
                        latch.countDown()
                    })
                immediate?.let { sessionManager.discoveredDevices = it }
                // The await result is ignored: after 4 s the scan goes on with whatever list has
                // been stored, possibly empty. Counting down after it marks the wait as over, so a
                // late callback is dropped.
                latch.await(4, TimeUnit.SECONDS)
                latch.countDown()
                // This is the session's list as it stood after the wait, taken before any emulator
                // fallback replaces it.
                val devices: MutableList<IDevice> = sessionManager.discoveredDevices
                var deviceDto = devices.map { iDeviceToDeviceInfo(it) }
                // No reader found: fall back to an emulated device
                if (devices.isEmpty()) {
                    // Waits a further 3 s before falling back, so a scan that finds nothing takes
                    // about 7 s in all.
                    Thread.sleep(3000)
                    val emulatedDevice = EmulatedDevice()
                    // The emulated device goes into the session list, so selectDevice(0) finds it,
                    // and into the local list used below for the count and the DTOs.
                    sessionManager.discoveredDevices = listOf<IDevice>(emulatedDevice)
                    emitEvent("Scan", "Emulator mode")
                    devices.add(emulatedDevice)
                    deviceDto = devices.map { iDeviceToDeviceInfo(it) }
                }
                // The event reports the final count, so an emulator fallback shows devices=1.
                emitEvent("Scan", "Completed devices=${devices.size}")
                deviceDto.forEach {
                    Log.i(
                        tag,
                        "scan result: name=${it.name} addr=${it.address} type=${it.connectionType} state=${it.connectionState}"
                    )
                }
                callback(MagTekResult.Success(deviceDto))
            } catch (e: Exception) {
                callback(MagTekResult.Error("SCAN_ERROR", e.message, e))
            }
        }.start()
    }

    /**
     * The index refers to the order of the session's discovered list. Returns null when the
     * session has no device after the selection.
     */
    fun selectDevice(index: Int): DeviceInfoDto? {
        sessionManager.selectDevice(index)
        val device = sessionManager.getDevice()
        return if (device != null) {
            iDeviceToDeviceInfo(device)
        } else {
            null
        }
    }

    /**
     * The first device whose address matches by MagTekAddress.matches wins; an empty list or no
     * match returns null without changing the selection.
     */
    fun selectDeviceByAddress(address: String): DeviceInfoDto? {
        val devices = sessionManager.discoveredDevices
        val available = devices.map { it.connectionInfo?.address }
        MagTekAddress.logDiscovered("selectDeviceByAddress target=$address", available)
        val index =
            devices.indexOfFirst { MagTekAddress.matches(it.connectionInfo?.address, address) }
        // available was built from the same list in the same order, so a found index is valid both
        // for it and for selectDevice.
        if (index < 0) {
            Log.w(tag, "selectDeviceByAddress: no match for $address in $available")
            return null
        }
        Log.i(tag, "selectDeviceByAddress: matched index=$index addr=${available[index]}")
        return selectDevice(index)
    }

    /**
     * Logs the device's state and whether it has device control, then always delegates to the
     * session; a missing control is only logged as an error and does not stop the call.
     */
    fun connectDevice() {
        val device = sessionManager.getDevice()
        val state = device?.connectionState?.toString() ?: "no-device"
        val addr = device?.connectionInfo?.address ?: "?"
        val hasControl = device?.deviceControl != null
        Log.i(tag, "connectDevice: addr=$addr state=$state hasDeviceControl=$hasControl")
        if (device != null && !hasControl) {
            Log.e(tag, "connectDevice: deviceControl is null — open() will not run")
        }
        sessionManager.connectDevice()
    }

    fun getDevice(): DeviceInfoDto? {
        return sessionManager.getDevice()?.let { iDeviceToDeviceInfo(it) }
    }

    fun isDeviceConnected(): Boolean = sessionManager.isConnected()

    /**
     * Returns "Disconnected" when no device is selected; otherwise it returns the device's own
     * state name, which may differ from what isDeviceConnected reports.
     */
    fun getCurrentConnectionState(): String {
        val device = sessionManager.getDevice() ?: return "Disconnected"
        return device.connectionState.toString()
    }

    fun disconnectDevice() {
        sessionManager.disconnectDevice()
    }

    // Replays a recorded reader session through the listener, without a device
    suspend fun emulatePayment(amount: String, options: Map<String, Any?>) {
        // The connection events come first, so a receiver sees the same order it gets from a real
        // reader.
        listener?.onEvent("ConnectionState", "connecting")
        delay(500)
        listener?.onEvent("ConnectionState", "connected")
        // Each raw DeviceResponse is followed by its OperationStatus text.
        listener?.onEvent(
            "DeviceResponse",
            "AA0081048200D10182040000000084820035D10181072B06010401F6098501028925E223E121E11FE11DC41B020501020102000401010201020101050300000001050000010102",
        )
        delay(100)
        listener?.onEvent(
            "OperationStatus",
            "operation_done,D101,Operation Done,00000000 : All good / requested operation was successful.",
        )
        listener?.onEvent("DeviceResponse", "AA00810482001001820401000000")
        delay(100)
        listener?.onEvent(
            "OperationStatus",
            "operation_started,1001,Operation Started,01000000 : All good / requested operation was successful.",
        )
        // Raw DeviceNotification payloads are sent before the DisplayMessage text the receiver
        // shows.
        listener?.onEvent(
            "DeviceNotification",
            "AA008104830018038204020101008482001318038101008201018382000757454C434F4D45",
        )
        delay(100)
        listener?.onEvent("DisplayMessage", "WELCOME")
        listener?.onEvent(
            "DeviceNotification",
            "AA00810483001803820402010200848200251803810100820101838200195441502C20494E53455254206F722053574950452043415244",
        )
        delay(500)
        listener?.onEvent("DisplayMessage", "TAP, INSERT or SWIPE CARD")
        listener?.onEvent(
            "DeviceNotification",
            "AA008104830018038204020101008482002718038101008201018382001B434152442052454144204F4B202D202052454D4F56452043415244",
        )

        // A present "timeout" key must hold an Int; any other value, null included, makes the cast
        // throw. A positive value in milliseconds ends the replay with TIMEOUT. For example, 2000
        // ends it after about 3.3 s (1.3 s of earlier pauses plus 2 s). A value of zero or less
        // carries on with the card read.
        if (options.containsKey("timeout")) {
            val timeout = options["timeout"] as Int
            if (timeout > 0) {
                delay(timeout.toLong())
                listener?.onEvent("DisplayMessage", "TIMEOUT")
                return
            }
        }

        // This pause stands for the time the card spends in the reader before the read completes.
        delay(3000)
        listener?.onEvent("DisplayMessage", "CARD READ OK -  REMOVE CARD")
        listener?.onEvent(
            "DeviceNotification",
            "AA00810483000101820420010400",
        )
        delay(100)
        // The status text is the status code, its label, and the raw notification that carried it,
        // separated by commas.
        listener?.onEvent(
            "TransactionStatus",
            "card_detected,Card Detected,AA00810483000101820420010400",
        )
        listener?.onEvent(
            "DeviceNotification",
            "AA00810483000101820420080202848201B20101848201AC01A0F982019CDFDF540A9070020B5B0893000019DFDF550182DFDF250742354230383933FA82016670820162820220009F6E0420700000DFDF530100DFDF4D273B343430303636303030393030383932303D30303030303030303030303030303030303030303FDFDF520106F882011EDFDF5982010011C7CA0E8B530C2B39C8223D3F3EA21EC7AAADC9479AE162449AF7E0E34A87A9C2B008303701B0708698B22A83F32EEED920EE133AE0FD02FCDD3D11E534CE53BFFBB0B66F4949E3E5F392BE099DF28C0A9F24CF31EDA865512F3EC722C303FF9F59B65FF4C6847C2A0A66FAB42A854014752E3DFC9ED74BDD44F1095F00B0A6C6F951DD82E83D9A7360B25A5B7914B2EF79C53DED45E3ACB8BDA12D9BD2B2FF8046A76BCA3A1F98328A120E2A3F80A8279D2537DB99E72E7DB338BDE2EDE198AF61DD7DCAF35CE4FFDCB65429D4F4AFC54AF739F65D0E9D44A9A214757799635C6F293D4062DDAD3187432B910C33D432ACE023ACDF5B56F9D9ADB2023B12C7DFDF560A9070020B5B0893000019DFDF570180DFDF580107FF4082000F9F5A0511084008409F6E0420700000000000000000A5D05F46",
        )
        // The AuthorizationRequest data equals the payload of the preceding notification from its
        // tenth hex character onward.
        listener?.onEvent(
            "AuthorizationRequest",
            "01A0F982019CDFDF540A9070020B5B0893000019DFDF550182DFDF250742354230383933FA82016670820162820220009F6E0420700000DFDF530100DFDF4D273B343430303636303030393030383932303D30303030303030303030303030303030303030303FDFDF520106F882011EDFDF5982010011C7CA0E8B530C2B39C8223D3F3EA21EC7AAADC9479AE162449AF7E0E34A87A9C2B008303701B0708698B22A83F32EEED920EE133AE0FD02FCDD3D11E534CE53BFFBB0B66F4949E3E5F392BE099DF28C0A9F24CF31EDA865512F3EC722C303FF9F59B65FF4C6847C2A0A66FAB42A854014752E3DFC9ED74BDD44F1095F00B0A6C6F951DD82E83D9A7360B25A5B7914B2EF79C53DED45E3ACB8BDA12D9BD2B2FF8046A76BCA3A1F98328A120E2A3F80A8279D2537DB99E72E7DB338BDE2EDE198AF61DD7DCAF35CE4FFDCB65429D4F4AFC54AF739F65D0E9D44A9A214757799635C6F293D4062DDAD3187432B910C33D432ACE023ACDF5B56F9D9ADB2023B12C7DFDF560A9070020B5B0893000019DFDF570180DFDF580107FF4082000F9F5A0511084008409F6E0420700000000000000000A5D05F46",
        )
        listener?.onEvent(
            "DeviceNotification",
            "AA00810483001803820402010000",
        )
        delay(100)
        listener?.onEvent("ClearDisplay", "")
        listener?.onEvent(
            "DeviceNotification",
            "AA00810483000101820420080302848201BA0101848201B401ACF98201A8DFDF540A9070020B5B0893000019DFDF550182DFDF250742354230383933FA820172F082016EF182000ADFDF1A0101DFDF1B0100F88200F6DFDF598200D8A5F2C506C453410CCFC45B8AE36DAC80159E0D49CEC0C3CFC672B7F301565E3135C5D8BEBDE934AAF34155881378B08C90246BE1DC31BB764D4B984D6288EE407DC489A86880C5B05918C204EDA28F3119F5DDDDE0156E3A99630B24380FADA64A62E4438B130994D5C3A0D60E448E26E25AD7B3941B65B9F4846E764311C22F5FAC967612CD0B92D6981D7BC6A2CE3653078E517DB416B36986CB61A34D6BD65B5A5653A0440203AA44F7E76098A6DABB9AAEAEF2FD6CDC5FD0FB47C26E7B29EA203B0A4B60AA42557E676A26CF0176485A8B334667385CDFDF560A9070020B5B0893000019DFDF570180DFDF580105F78200629C01005F2A0208405F3401019F02060000000001009F03060000000000009F0607A00000000310109F34033F00009F390107DFDF400100DFDF4D273B343430303636303030393030383932303D30303030303030303030303030303030303030303FFF4082000F9F5A0511084008409F6E04207000000000E2E6CDB5",
        )
        // The result payload is passed as a raw hex string; the receiver parses it.
        listener?.onEvent(
            "TransactionResult",
            "0208F9820204DFDF540A00000000000000000000DFDF550182DFDF250F423532304338433132313632314141FA8201DA708201D6DFDF5301005F2002202F5F30020201DFDF4D273B353431333030303034303030343131313D32353132323031303030303030303030303030303FDFDF520106DF810C0102F882018EDFDF5982017046B8ADBB26A630EBC8D267503860BDBFC9C731D56F02C8AFEB73B4C5E227F1134ACC18A776EC13C92DAB4AA2B9BB76B3F9988DFD49C48475D89F6DF1322316A43F4104A4FF2FB042BA67759A55469EEEA91F7642970D516C29D18662EA96CE994C1864C46C2642E4A6AEB59BBCA062C71D82193D222563FF531DC7D5730024A13091CA51A24A9CEDEB9A7AF5B6820E6985663E76F18F5DEB2D827337A31288DD4372CBCC22915A714B07338B88F925CAFD3B33790CB1782C5E69DD754ECEBDE57CE7A708122A9B22C2CCDFABFF14FC0B6D3656EFEEE5218300CFD5ECCE05F3A0B58E0D58D820E38B534AB0BB003AF2C6BC7A66F565EEECF1AEC746D439AC377AD2250E2C2ED3B744E9CBC35EF4B3E660BF5114EEF915BA2A1365812C347A781F386AA81E3D846BEC64CF05ACFDC64F4EF2F7AFB1CB35248B2E672B30F1746C38C8C8F2B9CD004BD68CFA383F1D479602C4AB6BBAA89A4B5A0B7FBC9FD75C05EA92A7D4696A2A9BC53E66077D2D5154EEDFDF560A9011880B520C8C000095DFDF570180DFDF58010200000000",
        )
        listener?.onEvent(
            "DeviceNotification",
            "AA00810483000105820420020700",
        )
        // A deferred Quick Chip status follows the result, and the replay ends back at the WELCOME
        // display.
        listener?.onEvent(
            "TransactionStatus",
            "quick_chip_deferred,Quick Chip Deferred,AA00810483000105820420020700",
        )
        listener?.onEvent(
            "DeviceNotification",
            "AA00810483001803820402010100848200151803810100820101838200095448414E4B20594F55",
        )
        delay(100)
        listener?.onEvent("DisplayMessage", "THANK YOU")
        listener?.onEvent(
            "DeviceNotification",
            "AA008104830018038204020101008482001318038101008201018382000757454C434F4D45",
        )
        delay(100)
        listener?.onEvent("DisplayMessage", "WELCOME")
    }

    /**
     * A null argument leaves that option unchanged. For example, configureTransaction(false, null,
     * true) gives quickChip=false, leaves emvOnly at its current value (true by default) and sets
     * displayAmount=true. Values persist for later transactions.
     */
    fun configureTransaction(
        quickChip: Boolean?,
        emvOnly: Boolean?,
        displayAmountForQuickChip: Boolean?,
    ) {
        quickChip?.let { transactionQuickChip = it }
        emvOnly?.let { transactionEmvOnly = it }
        displayAmountForQuickChip?.let { transactionDisplayAmountForQuickChip = it }
        Log.i(
            tag,
            "configureTransaction quickChip=$transactionQuickChip emvOnly=$transactionEmvOnly displayAmount=$transactionDisplayAmountForQuickChip",
        )
    }

    /**
     * Throws IllegalStateException synchronously on every failed precondition. Only the
     * not-connected case also emits a TransactionError event first.
     */
    fun startTransaction(amount: String, transactionType: Int = 0) {
        if (!sessionManager.isConnected()) {
            emitEvent("TransactionError", "Reader not connected")
            throw IllegalStateException("No device connected")
        }

        val device = sessionManager.getDevice()
            ?: throw IllegalStateException("No device selected")

        // Null capabilities or a null method list count as no support for every method.
        val capabilities = device.capabilities
        val supportsMsr = capabilities?.PaymentMethods()?.contains(PaymentMethod.MSR) == true
        val supportsContact =
            capabilities?.PaymentMethods()?.contains(PaymentMethod.Contact) == true
        val supportsContactless =
            capabilities?.PaymentMethods()?.contains(PaymentMethod.Contactless) == true
        val paymentMethods = TransactionBuilder.GetPaymentMethods(
            supportsMsr,
            supportsContact,
            supportsContactless,
            false,
        )
        // A device that reports none of the methods stops here, before any session state is
        // changed.
        if (paymentMethods.isEmpty()) {
            throw IllegalStateException("No compatible payment methods reported by device")
        }
        // Set on every start and never reset in this class.
        sessionManager.mNFCReadOnlyMode = true
        // transactionType is narrowed to a byte, so values above 127 wrap; for example, 200
        // becomes -56. The amount is passed through as the caller's string.
        val transaction = Transaction(
            45.toByte(),
            paymentMethods,
            amount,
            "",
            transactionQuickChip,
            transactionEmvOnly,
            transactionType.toByte(),
        )
        // The currency code is fixed here, whatever the caller passes.
        transaction.setCurrencyCode(byteArrayOf(0x08, 0x40))
        transaction.setDisplayAmountForQuickChip(transactionDisplayAmountForQuickChip)

        // The event is sent before the session starts the transaction, so it arrives even if that
        // call then fails.
        emitEvent("Payment", "Starting transaction with amount=$amount type=$transactionType")
        sessionManager.startTransaction(transaction, false, false)
    }

    /**
     * Delegates to the session; this class keeps no transaction state of its own to clear.
     */
    fun cancelTransaction() {
        sessionManager.cancelTransaction()
    }
}
