/*
 * Drives the payment methods on the <poslinklib> channel through the activity's own message
 * handling and checks the result fields of each reply, where amounts come back as cent strings.
 * Most tests go through ok, which fails unless the reply is a success and then returns its map.
 * The last two tests build PosLinkLib directly: one swaps its mPosLink field for a spy that
 * records each request, and the other reads back the setting.ini files the constructor writes.
 */
package com.melleto.main.handlers

import com.melleto.poslinklib.PosLinkLib
import com.melleto.poslinklib.config.SettingINI
import com.melleto.poslinklib.dto.TransactionRequestDto
import com.melleto.poslinklib.dto.TransactionType
import com.melleto.testing.FlutterSide
import com.melleto.testing.Reply
import com.pax.poslink.PaymentRequest
import com.pax.poslink.PosLink
import com.pax.poslink.ProcessTransResult
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PaymentJobsTest {
    private val app = FlutterSide()

    /**
     * Blocks through FlutterSide.call. A non-success reply fails the test with the whole reply's
     * text as the message, and a success whose value is not a map fails the cast.
     */
    private fun ok(method: String, vararg args: Pair<String, Any?>): Map<*, *> {
        val r = app.call("<poslinklib>", method, mapOf(*args))
        assertEquals(r.toString(), "success", r.kind)
        return r.value as Map<*, *>
    }

    @Test fun pay() {
        // 12.5 plus a 1.25 tip gives 13.75, approved as "1375", so the tip counts in the approved
        // amount.
        val a = ok("pay", "amount" to 12.5, "tip" to 1.25)
        assertEquals(listOf("000000", "APPROVED", "1375"), listOf(a["resultCode"], a["resultTxt"], a["approvedAmount"]))
        val b = ok("pay", "amount" to 7.25)
        assertEquals("725", b["approvedAmount"])
        // Each sale gets its own refNum, and void depends on that.
        assertNotEquals(a["refNum"], b["refNum"])
        // An amount of 0 still succeeds on the channel, but the transaction is declined.
        assertEquals("DECLINED", ok("pay", "amount" to 0)["resultTxt"])
    }

    @Test fun refund() {
        val r = ok("refund", "amount" to 3.0, "origRefNum" to "1")
        assertEquals(listOf("APPROVED", "300"), listOf(r["resultTxt"], r["approvedAmount"]))
    }

    @Test fun void() {
        val sale = ok("pay", "amount" to 12.5)
        val v = ok("void", "origRefNum" to sale["refNum"])
        assertEquals(listOf("APPROVED", "1250"), listOf(v["resultTxt"], v["approvedAmount"]))
        // A second void of the same refNum is declined.
        assertEquals("DECLINED", ok("void", "origRefNum" to sale["refNum"])["resultTxt"])
    }

    @Test fun closeBatch() {
        // Clears any totals left by earlier calls, so the counts below start from zero.
        ok("closeBatch")
        val first = ok("pay", "amount" to 12.5, "tip" to 1.25)
        ok("pay", "amount" to 7.25)
        ok("void", "origRefNum" to first["refNum"])
        ok("refund", "amount" to 3.0)
        val keys = listOf("resultCode", "saleCount", "saleAmount", "returnCount", "returnAmount")
        // The voided 13.75 sale drops out, which leaves one 7.25 sale ("725") and one 3.00 refund
        // ("300").
        assertEquals(listOf("000000", "1", "725", "1", "300"), ok("closeBatch", "ecrRefNum" to "9").let { b -> keys.map { b[it] } })
        // Closing empties the batch, so an immediate second close reports all zeros.
        assertEquals(listOf("000000", "0", "0", "0", "0"), ok("closeBatch").let { b -> keys.map { b[it] } })
    }

    @Test fun cancelTransaction() {
        var pay: Reply? = null
        // send does not run the looper, so the sale is still open when the cancel call starts
        // driving it; the sale's reply then comes back ABORTED.
        app.send("<poslinklib>", "pay", mapOf("amount" to 5.0)) { pay = it }
        assertEquals(true, app.call("<poslinklib>", "cancelTransaction").value)
        assertTrue(app.waitUntil(5000) { pay != null })
        assertEquals("ABORTED", (pay!!.value as Map<*, *>)["resultTxt"])
    }

    @Test fun terminalFailureIsFlutterError() {
        // A 50 ms timeout ends the exchange with the terminal as a channel error coded TIMEOUT
        // instead of a success map.
        val r = app.call("<poslinklib>", "pay", mapOf("amount" to 1.0, "timeout" to 50))
        assertEquals(listOf("error", "TIMEOUT"), listOf(r.kind, r.code))
    }

    @Test fun makePaymentRequestFields() {
        val seen = LinkedBlockingQueue<PaymentRequest>()
        val lib = PosLinkLib(app.activity, app.activity.filesDir.path, null, 1)
        val spy = object : PosLink(app.activity) {
            // Records the request that PosLinkLib filled in, then lets the real transaction run.
            override fun ProcessTrans(): ProcessTransResult = this.PaymentRequest.let { seen.add(it); super.ProcessTrans() }
        }
        // mPosLink is private, so reflection replaces it before any payment runs.
        PosLinkLib::class.java.getDeclaredField("mPosLink").apply { isAccessible = true }.set(lib, spy)
        fun send(type: TransactionType, amount: Float?, tip: Float): PaymentRequest {
            val dto = TransactionRequestDto().apply {
                transType = type; this.amount = amount; tipAmt = tip; origRefNum = "R9"; origEcrRefNum = "E9"
            }
            lib.makePayment(dto) {}
            // Waits up to 5 seconds for the spy to record a request; a null poll fails the test
            // through !!.
            return seen.poll(5, TimeUnit.SECONDS)!!
        }
        // 19.99f becomes "1999". A zero tip leaves TipAmt null, and a sale carries no original
        // reference.
        val sale = send(TransactionType.SALE, 19.99f, 0f)
        assertEquals(listOf("1999", null, null), listOf(sale.Amount, sale.TipAmt, sale.OrigRefNum))
        assertEquals("125", send(TransactionType.SALE, 1f, 1.25f).TipAmt)
        // A return keeps the amount but drops the tip, and it copies both original reference
        // numbers.
        val ret = send(TransactionType.RETURN, 3f, 1f)
        assertEquals(listOf("300", null, "R9", "E9"), listOf(ret.Amount, ret.TipAmt, ret.OrigRefNum, ret.OrigECRRefNum))
        // A void sends neither amount nor tip, only the references.
        val void = send(TransactionType.VOID, 5f, 1f)
        assertEquals(listOf(null, null, "R9", "E9"), listOf(void.Amount, void.TipAmt, void.OrigRefNum, void.OrigECRRefNum))
    }

    @Test fun setupPosSettingWritesIni() {
        val dir = File(app.activity.filesDir, "pos").apply { mkdirs() }
        val ini = File(dir, "setting.ini")
        ini.writeText("[LOGSETTING]\nLogMode=false\nLevel=ERROR\nOutputPath=/x\n[OTHER]\nk=v\n")
        // "localhost:4321" splits into host and port, and 2500 becomes the timeout. The existing
        // log settings and the unrelated section survive the rewrite.
        PosLinkLib(app.activity, dir.path, "localhost:4321", 2500)
        SettingINI.getCommSettingFromFile(ini.path).let {
            assertEquals(listOf("localhost", "4321", "2500", "TCP"), listOf(it.destIP, it.destPort, it.timeOut, it.type))
        }
        assertTrue(ini.readText().let { it.contains("k=v") && it.contains("OutputPath=/x") })
        val fresh = File(app.activity.filesDir, "fresh").apply { mkdirs() }
        // With no host, a zero timeout and a trailing slash, the defaults are written. The log
        // path is built from the directory without a doubled slash.
        PosLinkLib(app.activity, fresh.path + "/", null, 0)
        val file = File(fresh, "setting.ini")
        SettingINI.getCommSettingFromFile(file.path).let {
            assertEquals(listOf("127.0.0.1", "001766", "60000"), listOf(it.destIP, it.destPort, it.timeOut))
        }
        assertTrue(file.readText().let { it.contains("Level=DEBUG") && it.contains("OutputPath=${fresh.path}/POSLog") })
    }
}
