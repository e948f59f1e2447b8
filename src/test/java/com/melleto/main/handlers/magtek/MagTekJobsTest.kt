/*
 * Exercises the reader methods on the <magtek> channel end to end, watching both the replies and
 * the event stream at <magtek>/events. Each test makes its own FlutterSide, so selection and
 * connection state start fresh. The scan yields one emulated reader, and reader builds its
 * expected map for a given connection state. The later tests reach past the channel: Robolectric
 * shadows stand in for bonded Bluetooth devices, reflection fetches the activity's magTekHandler
 * to push raw listener callbacks, and MagTekAddress and MagTekLib are called directly to check the
 * address rules.
 */
package com.melleto.main.handlers.magtek

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import com.magtek.mobile.IEventListener
import com.magtek.mobile.android.mtusdk.ConnectionInfo
import com.magtek.mobile.android.mtusdk.ConnectionState
import com.magtek.mobile.android.mtusdk.ConnectionType
import com.magtek.mobile.android.mtusdk.DeviceType
import com.magtek.mobile.android.mtusdk.IDevice
import com.melleto.magteklib.MagTekAddress
import com.melleto.magteklib.MagTekLib
import com.melleto.testing.EventLog
import com.melleto.testing.FlutterSide
import com.melleto.testing.Reply
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MagTekJobsTest {
    private val ch = "<magtek>"
    /**
     * This is the expected device map of the single scanned reader; only the connection state
     * varies.
     */
    private fun reader(state: String) = mapOf(
        "name" to "Emulated Reader", "address" to "EMULATED-READER", "deviceType" to "MMS",
        "connectionType" to "BLE", "connectionState" to state,
    )
    /**
     * True when any logged event has the given type and a value containing part. An empty part
     * matches any event of that type.
     */
    private fun EventLog.has(type: String, part: String) =
        events.any { (it as Map<*, *>)["type"] == type && (it["value"] as String).contains(part) }
    private fun ok(v: Any?) = Reply("success", v)

    @Test
    fun scanSelectConnectAndTransact() {
        val app = FlutterSide()
        val ev = app.listen("$ch/events")
        // Before a device is connected, startTransaction answers false and reports the reason as
        // an event, not as a channel error.
        assertEquals(ok(false), app.call(ch, "startTransaction", mapOf("amount" to "1.00")))
        assertTrue(ev.has("TransactionError", "Reader not connected"))
        assertEquals(ok(listOf(reader("Disconnected"))), app.call(ch, "scanDevices"))
        assertTrue(ev.has("Scan", "Emulator mode") && ev.has("Scan", "Completed devices=1"))
        // An index past the one scanned device selects nothing, so getDevice then answers an empty
        // map.
        assertEquals(ok(null), app.call(ch, "selectDevice", mapOf("index" to 3)))
        assertEquals(ok(emptyMap<String, Any>()), app.call(ch, "getDevice"))
        assertEquals(ok(reader("Disconnected")), app.call(ch, "selectDevice", mapOf("index" to 0)))
        assertEquals(ok(null), app.call(ch, "selectDeviceByAddress", mapOf("address" to "other")))
        // A blank address is rejected as a DeviceError, while an address that matches nothing just
        // answers null.
        assertEquals("DeviceError", app.call(ch, "selectDeviceByAddress", mapOf("address" to "")).code)
        // Matching ignores case, spaces and separators, so " emulated:reader" selects
        // EMULATED-READER.
        assertEquals(ok(reader("Disconnected")), app.call(ch, "selectDeviceByAddress", mapOf("address" to " emulated:reader")))
        assertEquals(ok("Disconnected"), app.call(ch, "getConnectionState"))
        assertEquals(ok(true), app.call(ch, "connectDevice"))
        assertTrue(ev.has("ConnectionState", "Connected"))
        assertEquals(ok("Connected"), app.call(ch, "getConnectionState"))
        assertEquals(ok(reader("Connected")), app.call(ch, "getDevice"))
        assertEquals(ok(reader("Connected")), app.call(ch, "getSelectedDevice"))
        assertEquals(ok(true), app.call(ch, "configureNativeTransaction", mapOf("quickChip" to false)))
        // The amount string and transactionType 2 are echoed in the Payment event, and the status
        // event lists state, message and amount.
        assertEquals(ok(true), app.call(ch, "startTransaction", mapOf("amount" to "12.50", "transactionType" to 2)))
        assertTrue(ev.has("Payment", "amount=12.50 type=2") && ev.has("TransactionStatus", "started,Transaction Started,12.50"))
        assertEquals(ok(true), app.call(ch, "cancelTransaction"))
        assertTrue(ev.has("TransactionStatus", "cancelled,Transaction Cancelled,12.50"))
        assertEquals(ok(true), app.call(ch, "disconnectDevice"))
        assertTrue(ev.has("ConnectionState", "Disconnected"))
        assertEquals(ok("Disconnected"), app.call(ch, "getConnectionState"))
        // After disconnecting, transactions are refused again.
        assertEquals(ok(false), app.call(ch, "startTransaction", mapOf("amount" to "3.00")))
    }

    @Test
    fun autoConnectFromNothingScansSelectsAndConnects() {
        val app = FlutterSide()
        val ev = app.listen("$ch/events")
        // Autoconnect scans and selects on its own, so it gets a longer timeout. Its reply carries
        // the state Disconnected even though the ConnectionState event reports Connected.
        assertEquals(ok(reader("Disconnected")), app.call(ch, "autoConnectDevice", timeoutMs = 30_000))
        assertTrue(ev.has("AutoConnect", "there are 1 devices") && ev.has("ConnectionState", "Connected"))
        assertEquals(ok("Connected"), app.call(ch, "getConnectionState"))
        // A second call, with the reader already connected, returns it as Connected.
        assertEquals(ok(reader("Connected")), app.call(ch, "autoConnectDevice"))
    }

    @Test
    fun emulatePaymentReplaysUntilTimeoutAndErrorEventsGoToTheErrorCallback() {
        val app = FlutterSide()
        val ev = app.listen("$ch/events")
        val opts = mapOf("amount" to "5.00", "options" to mapOf("timeout" to 500))
        // The emulated payment replays its messages until the 500 ms timeout. It ends on a TIMEOUT
        // display message and never produces a TransactionResult event.
        assertEquals(ok(true), app.call(ch, "emulatePayment", opts))
        assertTrue(app.waitUntil(10_000) { ev.has("DisplayMessage", "TIMEOUT") })
        assertTrue(ev.has("ConnectionState", "connected") && ev.has("DisplayMessage", "TAP, INSERT or SWIPE CARD"))
        assertFalse(ev.has("TransactionResult", ""))
        // A timeout that is not a whole number fails inside the replay: that comes as an event.
        assertEquals(ok(true), app.call(ch, "emulatePayment", mapOf("amount" to "5.00", "options" to mapOf("timeout" to 2.5))))
        assertTrue(app.waitUntil(10_000) { ev.has("TransactionError", "Double") })
        // magTekHandler is private on the activity, so reflection fetches it to feed listener
        // callbacks directly.
        val f = app.activity.javaClass.getDeclaredField("magTekHandler").apply { isAccessible = true }
        val handler = f.get(app.activity) as IEventListener
        handler.onError("E1", "reader lost")
        handler.onEvent("ERROR", "bad")
        // Idling lets the posted callbacks reach the event sink.
        app.idleFor(50)
        // Both onError and an onEvent of type ERROR go to the sink's error callback under code
        // ERROR. The message is the error's code and text joined, or the event's value alone.
        assertEquals(listOf("ERROR: E1: reader lost", "ERROR: bad"), ev.errors.map { "${it.code}: ${it.message}" })
        // Neither callback shows up as an ordinary event.
        assertFalse(ev.has("ERROR", "") || ev.has("Error", ""))
    }

    @Test
    fun removeBondByMacOrBondedName() {
        val app = FlutterSide()
        val adapter = app.activity.getSystemService(BluetoothManager::class.java)!!.adapter
        // Marks the device as bonded, with the given name, through its shadow.
        fun bonded(mac: String, name: String) = adapter.getRemoteDevice(mac).also {
            shadowOf(it).apply { setName(name); setBondState(BluetoothDevice.BOND_BONDED); setCreatedBond(true) }
        }
        val byMac = bonded("00:11:22:33:44:55", "A")
        val byName = bonded("AA:BB:CC:DD:EE:01", "Card Reader-7")
        // Only the named device is in the adapter's bonded list, so the MAC device must be found
        // from the address text.
        shadowOf(adapter).setBondedDevices(setOf(byName))
        // The MAC is pulled out of the surrounding text, so dashes in place of colons still find
        // the device.
        assertEquals(ok(true), app.call(ch, "removeBond", mapOf("address" to "reader 00-11-22-33-44-55")))
        assertEquals(BluetoothDevice.BOND_NONE, byMac.bondState)
        // This text holds no MAC, so it is matched against bonded names: " card reader 7 " matches
        // "Card Reader-7" once case, spaces and separators are set aside.
        assertEquals(ok(true), app.call(ch, "removeBond", mapOf("address" to " card reader 7 ")))
        assertEquals(BluetoothDevice.BOND_NONE, byName.bondState)
        // An address that matches nothing still answers true; only a blank address is an error.
        assertEquals(ok(true), app.call(ch, "removeBond", mapOf("address" to "nobody")))
        assertEquals("DeviceError", app.call(ch, "removeBond", mapOf("address" to "")).code)
    }

    @Test
    fun addressRulesAndNameFallback() {
        assertTrue(MagTekAddress.matches("aa:bb-cc dd", "AABBCCDD"))
        // Null or blank on either side never matches, not even blank against blank.
        assertFalse(MagTekAddress.matches(null, null) || MagTekAddress.matches("A1", null) || MagTekAddress.matches("", " "))
        assertFalse(MagTekAddress.matches("AA:BB", "AA:BC"))
        // Six hex pairs inside other text come back uppercased and joined with colons; five pairs
        // give null.
        assertEquals("0A:1B:2C:3D:4E:5F", MagTekAddress.extractMac("MMS (0a-1b-2c-3d-4e-5f)"))
        assertNull(MagTekAddress.extractMac("0A:1B:2C:3D:4E"))
        assertEquals("CARD READER", MagTekAddress.normalize("  Card Reader "))
        // A proxy IDevice whose Name is blank; every method other than the three listed answers
        // null.
        val nameless = Proxy.newProxyInstance(IDevice::class.java.classLoader, arrayOf(IDevice::class.java)) { _, m, _ ->
            when (m.name) {
                "Name" -> "  "
                "getConnectionInfo" -> ConnectionInfo(DeviceType.MMS, ConnectionType.USB, "usb-1")
                "getConnectionState" -> ConnectionState.Disconnected
                else -> null
            }
        } as IDevice
        // A blank name falls back to the connection's address, here "usb-1".
        assertEquals("usb-1", MagTekLib(RuntimeEnvironment.getApplication()).iDeviceToDeviceInfo(nameless).name)
    }
}
