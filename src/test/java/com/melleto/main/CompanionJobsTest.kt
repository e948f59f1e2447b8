/*
 * Robolectric tests for the companion channels the activity serves: barcode wedge events, the
 * customer display on a secondary screen, the print hub inbox, and the LAN locks. Each test
 * instance drives these channels through its own FlutterSide. The helpers wrap print_hub calls and
 * cast the reply values. The idempotency test builds a second HubInboxStore on the same files to
 * show that its records outlive the first store.
 */
package com.melleto.main

import android.app.Presentation
import android.net.wifi.WifiManager
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.TextView
import com.melleto.printhub.HubInboxStore
import com.melleto.testing.FlutterSide
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CompanionJobsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own FlutterSide and
     * activity.
     */
    private val app = FlutterSide()
    private fun hub(method: String, args: Map<String, Any?>? = null) = app.call("melleto/print_hub", method, args).value
    @Suppress("UNCHECKED_CAST")
    private fun pending() = hub("listPending") as List<Map<String, Any?>>
    /**
     * Each print job sends the header x-document as "F-" plus the key, and the readMeta check
     * expects that value back under "document".
     */
    private fun print(key: String, bytes: ByteArray = byteArrayOf(1)) = hub(
        "writePrintJob",
        mapOf("idempotencyKey" to key, "printerName" to "Bar", "bytes" to bytes, "headers" to mapOf("x-document" to "F-$key"))
    ) as Long
    /**
     * A KDS job with an empty JSON object as its body. Like print, it answers a Long that the
     * idempotency checks match against idUnique.
     */
    private fun kds(key: String) = hub("writeKdsJob", mapOf("idempotencyKey" to key, "bodyJson" to "{}")) as Long
    private fun lookup(key: String) = hub("lookupIdempotency", mapOf("key" to key)) as Map<*, *>?

    @Test fun barcodeWedgeSendsEachScanAsOneString() {
        val ev = app.listen("melleto/barcode_wedge")
        // typeKeys feeds the text as key events. Each newline ends one scan, which reaches the
        // listener as a single string.
        app.typeKeys("4006381333931\n")
        app.typeKeys("ABC-123\n")
        assertEquals(listOf<Any?>("4006381333931", "ABC-123"), ev.events.toList())
    }

    @Test fun customerDisplayShowsLinesOnSecondDisplay() {
        val ch = "melleto/customer_display"
        val lines = mapOf("lines" to listOf("Coffee 2.50", "Total 2.50"))
        // Without a secondary display, isAvailable and show both answer false.
        assertEquals(false, app.call(ch, "isAvailable").value)
        assertEquals(false, app.call(ch, "show", lines).value)
        app.addSecondaryDisplay()
        assertEquals(true, app.call(ch, "isAvailable").value)
        assertEquals(true, app.call(ch, "show", lines).value)
        // show must open a Presentation whose content view is one TextView holding the lines
        // joined by newlines.
        val p = ShadowDialog.getLatestDialog() as Presentation
        assertTrue(p.isShowing)
        assertEquals("Coffee 2.50\nTotal 2.50", (p.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView).text.toString())
        // hide must dismiss that same Presentation.
        app.call(ch, "hide")
        assertFalse(p.isShowing)
    }

    @Test fun printHubInboxWritesListsReadsAndForgets() {
        print("p1", byteArrayOf(1, 2, 3))
        // Idle time separates the writes, and the listing is expected in write order: p1, p2, k1.
        app.idleFor(20)
        print("p2")
        app.idleFor(20)
        kds("k1")
        val items = pending()
        assertEquals(listOf("p1", "p2", "k1"), items.map { it["idempotencyKey"] })
        assertEquals(listOf("print", "print", "kds"), items.map { it["kind"] })
        // Reads go by the paths that listPending returned, and readBin must return exactly the
        // bytes written.
        assertArrayEquals(byteArrayOf(1, 2, 3), hub("readBin", mapOf("binPath" to items[0]["binPath"])) as ByteArray)
        assertEquals("F-p1", (hub("readMeta", mapOf("metaPath" to items[0]["metaPath"])) as Map<*, *>)["document"])
        // After p1 is marked failed, forgetIfFailed drops its idempotency record and answers true,
        // so lookup then finds nothing.
        hub("setStatus", mapOf("key" to "p1", "status" to "failed"))
        assertEquals(true, hub("forgetIfFailed", mapOf("key" to "p1")))
        assertNull(lookup("p1"))
        // p1's inbox item stays after its key is forgotten; deleteItem by id removes only p2.
        hub("deleteItem", mapOf("id" to items[1]["id"]))
        assertEquals(listOf("p1", "k1"), pending().map { it["idempotencyKey"] })
    }

    @Test fun lanLocksHeldFromCreateUntilDestroy() {
        // Reaches private fields through reflection: the activity's LanNetworkLocks and, inside
        // it, the Wi-Fi and multicast locks.
        val locks = MainActivity::class.java.getDeclaredField("lanNetworkLocks").apply { isAccessible = true }.get(app.activity)
        val (wifi, multicast) = listOf("wifiLock", "multicastLock").map {
            LanNetworkLocks::class.java.getDeclaredField(it).apply { isAccessible = true }.get(locks)
        }
        wifi as WifiManager.WifiLock
        multicast as WifiManager.MulticastLock
        // Both locks must be held right after creation and both released once the controller has
        // run pause, stop and destroy.
        assertTrue(wifi.isHeld && multicast.isHeld)
        app.controller.pause().stop().destroy()
        assertFalse(wifi.isHeld || multicast.isHeld)
    }

    @Test fun wedgeLeavesKeysAloneWithoutListenerOrScan() {
        val a = app.activity
        // With no listener, typed digits are not consumed: dispatchKeyEvent returns false and
        // leaves the key to normal handling.
        app.typeKeys("999")
        assertFalse(a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_7)))
        val ev = app.listen("melleto/barcode_wedge")
        // With a listener but nothing buffered, Enter is not consumed. The "999" typed earlier was
        // never buffered.
        assertFalse(a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)))
        // While scanning, both the down and up events of a digit are consumed, and the newline
        // then emits just "5".
        assertTrue(a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5)))
        assertTrue(a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_5)))
        app.typeKeys("\n")
        assertEquals(listOf<Any?>("5"), ev.events.toList())
    }

    @Test fun kdsKeysApartFromPrintKeysAndReloadedByNewStore() {
        // The same key used by a print job and a KDS job gives two records: the KDS one under
        // "kds:same", the print one under the bare key, each holding its own job's id.
        val p = print("same")
        val k = kds("same")
        assertEquals(p, lookup("same")!!["idUnique"])
        assertEquals(k, lookup("kds:same")!!["idUnique"])
        val file = File(app.activity.filesDir, "print_hub_inbox/idempotency.json")
        // The idempotency file is written in the background, so the test polls for up to 5000 ms
        // until the KDS entry appears.
        assertTrue(app.waitUntil(5_000) { file.exists() && "kds:same" in file.readText() })
        // A new store on the application context must load both records from that file.
        val fresh = HubInboxStore(app.activity.applicationContext)
        assertEquals(p, fresh.lookupIdempotency("same")?.idUnique)
        assertEquals(k, fresh.lookupIdempotency("kds:same")?.idUnique)
    }
}
