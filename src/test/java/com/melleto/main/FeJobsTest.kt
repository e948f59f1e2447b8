/*
 * Robolectric tests for the electronic invoicing channel named "<poslinklib>" and its fe_logs
 * event stream. One test serves a PKCS12 certificate from a local HttpServer, then downloads it,
 * emits a document, counts pending documents and resets. Other tests drive the licence checks with
 * generated RSA keys, read licence expiry, and show the crash guard turning a worker thread's SDK
 * crash into an error reply. One calls generateDocument directly to check its totals. The log
 * checks expect passwords, QR data, licences and private keys never to appear in the clear.
 */
package com.melleto.main

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.melleto.testing.FlutterSide
import com.melleto.testing.Reply
import com.sun.net.httpserver.HttpServer
import com.tfhka.emiterlibrary.domain.models.GeneralDocument
import io.flutter.plugin.common.MethodCall
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeJobsTest {
    private val ch = "<poslinklib>"
    private val pw = "fe-test-pw"
    private val qr = "QR-0123456789-abcdef"
    /**
     * The test certificate from test resources. pw opens it, which is what the wrong-password case
     * relies on.
     */
    private val p12 = javaClass.getResourceAsStream("/fe-test.p12")!!.readBytes()

    /**
     * One item line with a fixed code, set codes, unit and zero discounts. Quantity, price, tax
     * and rate vary, all passed as strings.
     */
    private fun line(qty: String, price: String, tax: String, rate: String) = mapOf(
        "description" to "Item", "quantity" to qty, "unitPrice" to price, "code" to "A1", "discount" to "0",
        "taxItem" to tax, "taxPercentage" to rate, "percentageDiscount" to "0", "setCode1" to "1", "setCode2" to "2", "setUnit" to "kg")

    /**
     * A cash payment. change is the part handed back and is subtracted from the document total.
     */
    private fun pay(amount: String, change: String = "0") =
        mapOf("paymentDescription" to "Efectivo", "paymentCode" to "02", "paymentAmount" to amount, "paymentChange" to change)

    /**
     * A full request for document 0000000042 with two item lines and two payments. op feeds
     * operationType, and globalDiscAmount 1.005 is a Double so the test can check its rounding.
     */
    private fun doc(password: String, op: String = "1") = mapOf(
        "documentNumber" to "0000000042",
        "certificate" to mapOf("qr" to qr, "passwordCertificate" to password),
        "customer" to mapOf("clientType" to "01", "socialReason" to "Cliente"),
        "generalDocument" to mapOf("documentNumber" to "0000000042", "documentType" to "01", "branch" to "0001",
            "pointSale" to "01", "operationType" to op, "globalDiscAmount" to 1.005),
        "enterprise" to mapOf("identificationNumber" to "155-1-2023", "dvId" to "12"),
        "itemLines" to listOf(line("2", "10.00", "1.40", "7"), line("1", "2.675", "0", "0")),
        "payments" to listOf(pay("20.00"), pay("5.75", "2.68")),
        "setReferenceDoc" to mapOf("setDocDate" to "2024-05-01 10:00:00", "setdocNumber" to "0000000007"))

    /**
     * A licence is the fields as JSON, Base64-encoded, which is enough for the channel to read
     * fields back out.
     */
    private fun license(fields: Map<String, String>) = Base64.getEncoder().encodeToString(Gson().toJson(fields).toByteArray())

    private fun json(s: Any?): JsonObject = JsonParser.parseString(s as String).asJsonObject

    /**
     * Log events are maps, and only their message text is compared.
     */
    private fun messages(events: List<Any?>) = events.map { (it as Map<*, *>)["message"].toString() }

    @Test
    fun certificateDownloadEmissionCountAndReset() {
        // Port 0 picks a free port. The server answers /c.p12 with the raw certificate bytes.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/c.p12") { ex -> ex.sendResponseHeaders(200, p12.size.toLong()); ex.responseBody.use { it.write(p12) } }
        server.start()
        try {
            val app = FlutterSide()
            val logs = app.listen("melleto/fe_logs")
            val url = "http://127.0.0.1:${server.address.port}/c.p12"
            assertEquals(Reply("success", "File downloaded successfully."), app.call(ch, "loadSignature", mapOf("urlCertificate" to url)))
            // The status must report that the file exists, with exactly the served byte count.
            assertEquals(mapOf("exists" to true, "len" to p12.size.toLong()), app.call(ch, "feCertificateStatus").value)

            val out = json(app.call(ch, "melletoFE", doc(pw)).value)
            assertEquals("pending", out["status"].asString)
            assertEquals("0000000042", out["documentNumber"].asString)
            assertEquals(23.07, out["totalAmount"].asDouble, 0.0)
            // The expected prefix is "FE" followed by documentType 01, the identification number,
            // a hyphen, dvId 12, branch 0001, pointSale 01 and the document number.
            assertTrue(out["cufe"].asString.startsWith("FE01155-1-2023-120001010000000042"))
            assertEquals(23.07, json(out["jsonData"].asString)["totalAmount"].asDouble, 0.0)
            // The emitted document must be counted as one pending document.
            assertEquals(mapOf("count" to 1), app.call(ch, "getDocumentPendingCount").value)

            val bad = app.call(ch, "melletoFE", doc("wrong-pw"))
            // The expected text is whatever KeyStore reports for the wrong password, so the test
            // does not hard-code the message.
            val expected = runCatching { KeyStore.getInstance("PKCS12").load(p12.inputStream(), "wrong-pw".toCharArray()) }
                .exceptionOrNull()!!.message
            assertEquals("ERROR_CODE", bad.code)
            assertEquals(expected, json(bad.message)["Error"].asString)

            // The reset must list the certificate among the deleted paths, and afterwards the
            // status shows no file and the pending count is zero.
            val reset = app.call(ch, "resetFeSdk").value as Map<*, *>
            assertTrue((reset["deleted"] as List<*>).any { it.toString().contains("certificate.p12") })
            assertEquals(mapOf("exists" to false, "len" to 0L), app.call(ch, "feCertificateStatus").value)
            assertEquals(mapOf("count" to 0), app.call(ch, "getDocumentPendingCount").value)

            val msgs = messages(logs.events)
            val req = msgs.first { it.startsWith("melletoFE doc=0000000042") }
            // The 20-character qr is logged as its first 8 characters plus its length, and the
            // password only as its length, 10.
            assertTrue(req, req.contains("{\"qr\":\"QR-01234...(20)\",\"passwordCertificate\":\"(redacted,10)\"}"))
            assertFalse(msgs.any { pw in it || qr in it || "wrong-pw" in it })
            assertEquals("FE-HKA", (logs.events[0] as Map<*, *>)["tag"])
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun licensedOperationsEndAtLicenceRefusalAfterDerivedThenEmbeddedKey() {
        val app = FlutterSide()
        val logs = app.listen("melleto/fe_logs")
        // The certificate is placed directly in filesDir, so these calls need no download.
        File(app.activity.filesDir, "certificate.p12").writeBytes(p12)
        assertEquals(true, app.call(ch, "setFeInternalLogs", mapOf("enabled" to true)).value)
        // A fresh 1024-bit RSA pair. The private half goes into the licence, and the public half
        // is the derived key that should be tried first.
        val key = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.genKeyPair()
        val privateB64 = Base64.getEncoder().encodeToString(key.private.encoded)
        val derived = Base64.getEncoder().encodeToString(key.public.encoded)
        val lic = license(mapOf("keyPrivateSoft" to privateB64, "rucCliente" to "155-1-2023"))
        fun args(license: String, callerKey: String) = mapOf("auth" to mapOf("paFeLicense" to license, "publicshKeyFe" to callerKey),
            "certificate" to mapOf("qr" to qr, "passwordCertificate" to pw), "ruc" to "155-1-2023", "typeRuc" to "2")
        // Runs one call, checks its error code and the licence-check message, and returns the keys
        // tried, in order, from the "try key=" lines this call logged.
        fun tried(method: String, args: Map<String, Any>, code: String): List<String> {
            val from = logs.events.size
            val r = app.call(ch, method, args)
            assertEquals(code, r.code)
            assertTrue(r.message, r.message!!.contains("Verificación de licencia"))
            val msgs = messages(logs.events.drop(from))
            // Every method except validateRuc is expected to log saveCertificate ok before the
            // licence check.
            assertEquals(method != "validateRuc", msgs.any { "saveCertificate ok" in it })
            return msgs.filter { "try key=" in it }.map { it.substringAfter("try key=").substringBefore(" ") }
        }
        // With an empty caller key, the derived key is tried and then env.
        assertEquals(listOf("derived", "env"), tried("emitPending", args(lic, ""), "ERROR EmitPending auth: "))
        assertEquals(listOf("derived", "env"), tried("getFeFolios", args(lic, ""), "ERROR getFeFolios auth: "))
        // A short caller key is ignored in the same way.
        assertEquals(listOf("derived", "env"), tried("validateRuc", args(lic, "short"), "ERROR authUnlimited auth: "))
        // A caller key as long as the embedded one replaces it; equal to the derived one, it is tried once.
        assertEquals(listOf("derived"), tried("validateRuc", args(lic, derived), "ERROR authUnlimited auth: "))
        // A licence whose private key can't be read leaves only the embedded key.
        assertEquals(listOf("env"), tried("validateRuc", args(license(mapOf("keyPrivateSoft" to "nope")), ""), "ERROR authUnlimited auth: "))

        val msgs = messages(logs.events)
        // The call's JSON is logged with the licence replaced by its length, and neither the
        // licence nor the private key text appears anywhere.
        assertTrue(msgs.any { it.startsWith("emitPending call json=") && "\"paFeLicense\":\"(redacted,${lic.length})\"" in it })
        assertFalse(msgs.any { lic in it || privateB64 in it })
        // Called without "enabled", the setting is switched off and answers false.
        assertEquals(false, app.call(ch, "setFeInternalLogs").value)
    }

    @Test
    fun licenceExpiryIsReadFromTheLicence() {
        val app = FlutterSide()
        val lic = license(mapOf("fechaCaducidad" to "2030-12-31"))
        // The expiry comes from fechaCaducidad in the licence. No licence at all is an error with
        // the message "no license", and a licence without a readable fechaCaducidad says the field
        // is not available.
        assertEquals(mapOf("expiry" to "2030-12-31"), app.call(ch, "getFeLicenseExpiry", mapOf("paFeLicense" to lic)).value)
        assertEquals(Reply("error", null, "ERROR getFeLicenseExpiry", "no license"), app.call(ch, "getFeLicenseExpiry", emptyMap<String, Any>()))
        assertEquals("fechaCaducidad not available", app.call(ch, "getFeLicenseExpiry", mapOf("paFeLicense" to "x")).message)
    }

    @Test
    fun crashGuardFailsOpenFeReplyWithFeFatal() {
        val passedOn = mutableListOf<Throwable>()
        // Installed before the activity exists, so the crash guard the activity installs keeps
        // this handler as the one it passes crashes on to.
        Thread.setDefaultUncaughtExceptionHandler { _, t -> passedOn += t }
        val app = FlutterSide()
        var reply: Reply? = null
        // The reply stays open while a background thread crashes.
        app.send(ch, "getFeLicenseExpiry", mapOf("paFeLicense" to license(mapOf("fechaCaducidad" to "2031-01-01")))) { reply = it }
        val boom = IllegalStateException("sdk worker died")
        // The crash carries a stack whose top frame is in the SDK's container class.
        boom.stackTrace = arrayOf(StackTraceElement("com.tfhka.emiterlibrary.main.SDKContainer", "emitOffline", "SDKContainer.java", 1))
        Thread { throw boom }.apply { start(); join() }
        // Idling the looper lets the guard's reply arrive.
        app.idleFor(200)
        // The open reply must fail with ERROR_FE_FATAL, the crash message and the exception's
        // simple type name, and the previous handler must not be called.
        assertEquals(Reply("error", null, "ERROR_FE_FATAL", "sdk worker died", mapOf("exceptionType" to "IllegalStateException")), reply)
        assertEquals(emptyList<Throwable>(), passedOn)
        // On the main thread the looper has ended with it, so the crash goes on to the previous handler.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), boom)
        assertEquals(listOf(boom), passedOn)
    }

    @Test
    fun generateDocumentTotalsTaxesRoundingAndReference() {
        // Calls generateDocument directly on a fresh GeneralDocument, without going through the
        // channel.
        fun gen(op: String) = json(generateDocument(MethodCall("melletoFE", doc(pw, op)), GeneralDocument()))
        val d = gen("2")
        // Payments less the change handed back: 20.00 + 5.75 - 2.68.
        assertEquals(23.07, d["totalAmount"].asDouble, 0.0)
        // The tax is the first line's 1.40, since the second line has rate 0.
        assertEquals(1.4, d["totalTaxAmount"].asDouble, 1e-9)
        // The taxable total of 22.68 is 20.00 from 2 × 10.00, plus 2.675 rounded to 2.68.
        assertEquals(22.68, d["totalTaxableAmount"].asDouble, 0.0)
        // The 1.005 global discount must come out as 1.01, both in the total and in the first
        // bonusDiscounts entry.
        assertEquals(1.01, d["totalDiscountsAmount"].asDouble, 0.0)
        assertEquals("1.01", d["bonusDiscounts"].asJsonArray[0].asJsonObject["amount"].asString)
        val lines = d["itemLines"].asJsonArray.map { it.asJsonObject }
        val taxes = lines.map { it["taxes"].asJsonArray[0].asJsonObject }
        assertEquals(listOf(20.0, 2.68), taxes.map { it["taxableAmount"].asDouble })
        // Rate 7 gives tax code 2, and rate 0 gives tax code 1.
        assertEquals(listOf("2", "1"), taxes.map { it["taxCode"].asString })
        // Each line total is its taxable amount plus its tax: 20.0 + 1.40 = 21.4, and 2.68 + 0 =
        // 2.68.
        assertEquals(listOf(21.4, 2.68), lines.map { it["total"].asDouble })
        assertEquals(listOf("1", "2", "kg"), listOf("code1", "code2", "unit").map { lines[0][it].asString })
        // With op 2 the reference document is carried over; with op 1 it is left out.
        assertEquals("0000000007", d["referenceDoc"].asJsonObject["docNumber"].asString)
        assertEquals("1", d["operationType"].asString)
        assertFalse(gen("1").has("referenceDoc"))
    }
}
