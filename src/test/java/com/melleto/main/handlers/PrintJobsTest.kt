/*
 * Checks the print methods on the <poslinklib> channel by capturing what the terminal printer
 * writes to standard output. print swaps System.out for a buffer around one blocking call and
 * keeps only the lines that carry the printer prefix. job builds on print: it sends a 32-column,
 * single-copy printer setting with a voucher and asserts the common layout before each test checks
 * its own lines. The invoice and kitchen maps are shared fixtures, extended with + for the
 * restaurant variants.
 */
package com.melleto.main.handlers

import com.melleto.testing.FlutterSide
import com.melleto.testing.Reply
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrintJobsTest {
    private val app = FlutterSide()

    /** Calls method and answers the reply and the lines the terminal printed. */
    private fun print(method: String, args: Map<String, Any?>): Pair<Reply, List<String>> {
        val out = ByteArrayOutputStream()
        val old = System.out
        // Autoflush is on, so every println reaches the buffer before it is read.
        System.setOut(PrintStream(out, true))
        // The finally block restores the real stream even when the call throws, so later output is
        // not swallowed.
        val r = try { app.call("<poslinklib>", method, args) } finally { System.setOut(old) }
        return r to out.toString().lines().filter { it.startsWith("[PAX printer] ") }.map { it.removePrefix("[PAX printer] ") }
    }

    /** Prints voucher at width 32 and checks the reply, the width, the version last and each row label…value flush right. */
    private fun job(method: String, voucher: Map<String, Any?>, vararg rows: Pair<String, String>): List<String> {
        val (r, lines) = print(method, mapOf("printer" to mapOf("lineWidth" to 32, "copies" to 1), "voucher" to voucher))
        assertEquals(mapOf("success" to true, "message" to "OK"), r.value)
        // The joined lines are the failure message, so a line that is too wide shows the whole
        // ticket.
        assertTrue(lines.joinToString("\n"), lines.all { it.length <= 32 })
        assertEquals(BaseHandler.APP_VERSION_NAME, lines.last().trim())
        // Requiring a length of exactly 32, with the label at the start and the value at the end,
        // means the value is padded flush right. For example, "Subtotal" and "8.50" need 20 spaces
        // between them.
        for ((l, v) in rows) assertTrue("$l $v\n" + lines.joinToString("\n"), lines.any { it.startsWith(l) && it.endsWith(v) && it.length == 32 })
        return lines
    }

    private val invoice = mapOf(
        "headerLines" to listOf("MELLETO STORE", "Main St 1"), "invoiceNumber" to "F-0001", "date" to "2024-05-01",
        "customer" to "Ana", "items" to listOf(
            mapOf("quantity" to 2, "description" to "Coffee", "amount" to 5.0),
            mapOf("quantity" to 1, "description" to "Cake", "amount" to 3.5)),
        "subtotal" to 8.5, "tax" to 0.6, "total" to 9.1, "payments" to listOf(mapOf("method" to "CASH", "amount" to 10)),
        "change" to 0.9, "footerLines" to listOf("Thank you"))

    private val kitchen = mapOf("orderNumber" to "77", "date" to "2024-05-01", "note" to "Rush", "items" to listOf(
        mapOf("quantity" to 2, "description" to "Burger", "note" to "no onions"), mapOf("quantity" to 1, "description" to "Fries")))

    @Test fun printInvoice() {
        // Amounts print with two decimals: 5.0 becomes "5.00" and 10 becomes "10.00".
        val lines = job("printInvoice", invoice, "Invoice" to "F-0001", "Customer" to "Ana", "2 x Coffee" to "5.00",
            "1 x Cake" to "3.50", "Subtotal" to "8.50", "Tax" to "0.60", "TOTAL" to "9.10", "CASH" to "10.00", "Change" to "0.90")
        assertTrue(lines.map { it.trim() }.containsAll(listOf("MELLETO STORE", "Main St 1", "Thank you")))
    }

    @Test fun printRestaurantInvoice() {
        job("printRestaurantInvoice", invoice + mapOf("table" to "T5", "waiter" to "Luis", "tip" to 1.5),
            "Table" to "T5", "Waiter" to "Luis", "Tip" to "1.50", "2 x Coffee" to "5.00", "TOTAL" to "9.10")
    }

    @Test fun kitchenOrder() {
        val lines = job("kitchenOrder", kitchen, "Order" to "77")
        // Kitchen items carry no amount, so whole lines are compared. An item note prints as its
        // own line after a star.
        assertTrue(lines.containsAll(listOf("2 x Burger", "* no onions", "1 x Fries", "Rush")))
    }

    @Test fun kitchenOrderRestaurant() {
        val lines = job("kitchenOrderRestaurant", kitchen + mapOf("table" to "T5", "waiter" to "Luis"), "Table" to "T5", "Waiter" to "Luis")
        assertTrue(lines.containsAll(listOf("2 x Burger", "* no onions", "1 x Fries")))
    }

    @Test fun printCashInOut() {
        val lines = job("printCashInOut", mapOf("movement" to "out", "amount" to 20, "reason" to "Bank", "user" to "ana", "date" to "2024-05-01"),
            "User" to "ana", "AMOUNT" to "20.00")
        // The movement "out" produces a CASH OUT line, which is compared after trimming because it
        // may be padded.
        assertTrue(lines.containsAll(listOf("Reason: Bank")) && lines.any { it.trim() == "CASH OUT" })
    }

    @Test fun longDescriptionWrapsAmountsRightAndCopies() {
        val item = mapOf("quantity" to 1, "description" to "Grilled chicken sandwich with extra cheese", "amount" to 12.5)
        // Two copies print back to back, so the first half of the captured lines must equal the
        // second half.
        val (r, lines) = print("printInvoice", mapOf("printer" to mapOf("lineWidth" to 20, "copies" to 2),
            "voucher" to mapOf("items" to listOf(item), "total" to 112.5)))
        assertEquals(true, (r.value as Map<*, *>)["success"])
        assertEquals(lines.subList(0, lines.size / 2), lines.subList(lines.size / 2, lines.size))
        val copy = lines.subList(0, lines.size / 2)
        assertTrue(copy.joinToString("\n"), copy.all { it.length <= 20 })
        // At width 20 the first row holds "1 x Grilled", four spaces and "12.50". The rest of the
        // description wraps onto the next three lines, which carry no amount.
        val at = copy.indexOf("1 x Grilled    12.50")
        assertEquals(listOf("chicken", "sandwich with", "extra cheese"), copy.subList(at + 1, at + 4))
        // "TOTAL", nine spaces and "112.50" fill exactly 20 columns.
        assertTrue(copy.contains("TOTAL         112.50"))
    }

    @Test fun noVoucherAndPrintSummaryAnswerError() {
        // Without a voucher the reply is an ERROR and nothing reaches the printer.
        val (r, lines) = print("printInvoice", mapOf("printer" to mapOf("lineWidth" to 32)))
        assertEquals("error" to "ERROR", r.kind to r.code)
        assertEquals(emptyList<String>(), lines)
        val s = app.call("<poslinklib>", "printSummary", emptyMap<String, Any>())
        // details is cleared before comparing, so only kind, code and message are checked.
        assertEquals(Reply("error", null, "ERROR", "printSummary is not implemented"), s.copy(details = null))
    }
}
