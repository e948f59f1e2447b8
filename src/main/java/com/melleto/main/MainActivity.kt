/*
 * Hosts the Flutter UI and serves its platform channels: app control, ZIP import for the database
 * explorer, barcode wedge keys, a stream of FE log events, and a POS channel that either runs
 * payment and printing handlers or drives the electronic-invoicing (FE) SDK. Each FE call wraps
 * its Flutter reply in a SingleReply and registers it in openFeReplies. A process-wide
 * uncaught-exception guard can then fail every pending FE reply when the SDK crashes on its own
 * threads. Most FE operations follow the same chain: recreate the SDK container, load the local
 * p12 with its QR and password, authenticate with the license by trying candidate public keys,
 * then run the operation and answer exactly once. A System.err filter and redacted log events keep
 * vendor stack frames and secrets out of the logs.
 */
package com.melleto.main

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.view.KeyEvent
import android.view.WindowManager
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.melleto.main.handlers.BaseHandler
import com.melleto.main.handlers.CashInOutPrintHandler
import com.melleto.main.handlers.CloseBatchHandler
import com.melleto.main.handlers.InvoicePrintHandler
import com.melleto.main.handlers.KitchenOrderPrintHandler
import com.melleto.main.handlers.KitchenOrderRestaurantPrintHandler
import com.melleto.main.handlers.PaymentHandler
import com.melleto.main.handlers.RefundHandler
import com.melleto.main.handlers.RestaurantInvoicePrintHandler
import com.melleto.main.handlers.VoidHandler
import com.melleto.main.handlers.magtek.MagTekHandler
import com.melleto.poslinklib.PosLinkLib
import com.melleto.printhub.HubPrintBridge
import com.tfhka.emiterlibrary.data.CallbackResult
import com.tfhka.emiterlibrary.domain.models.Authentication
import com.tfhka.emiterlibrary.domain.models.GeneralDocument
import com.tfhka.emiterlibrary.main.SDKContainer
import com.tfhka.emiterlibrary.main.SDKFactory
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.io.FilterOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.PrintStream
import java.nio.file.Files
import java.security.KeyFactory
import java.security.Security
import java.security.interfaces.RSAPrivateCrtKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.RSAPublicKeySpec
import java.util.Collections
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipInputStream
import org.bouncycastle.jce.provider.BouncyCastleProvider
import tf_pa_felsoft.ReadLicense
import java.io.File

class MainActivity(private val versionName: String) : FlutterActivity() {
    companion object {
        /**
         * Holds a license string paired with the expiry read from it. It is only stored when the
         * expiry is non-empty, so a failed or empty read is retried on the next call.
         */
        @Volatile private var cachedFeLicenseExpiry: Pair<String, String>? = null
        /**
         * Holds a license string paired with the public key derived from its private key. It is
         * only set on success, so a license that cannot be parsed is decoded again on every auth.
         */
        @Volatile private var cachedFeLicenseKey: Pair<String, String>? = null
        /**
         * Holds the last expiry value written to the FE log, so the same value is logged only once
         * per process.
         */
        @Volatile private var loggedFeLicenseExpiry: String? = null
        /**
         * Keeps System.err from being wrapped again when the activity is recreated; a second wrap
         * would stack two line filters.
         */
        @Volatile private var vendorErrFilterInstalled: Boolean = false
    }

    private val POSLINK_CHANNEL = "<poslinklib>"
    private val FE_LOG_CHANNEL = "melleto/fe_logs"
    private val MAGTEK_CHANNEL = "<magtek>"
    private val DB_EXPLORER_CHANNEL = "melleto/db_explorer"
    private val APP_CONTROL_CHANNEL = "melleto/app_control"
    /**
     * Matched in onActivityResult so that results from other activities are ignored.
     */
    private val PICK_ZIP_REQUEST_CODE = 7101
    /**
     * Non-null while a ZIP picker is open. openZipPicker rejects a second request until
     * onActivityResult or a launch failure clears it.
     */
    private var pendingZipPickerResult: MethodChannel.Result? = null

    /**
     * lateinit: reading it before any path assigns it throws UninitializedPropertyAccessException.
     * The FE entry points assign it first, and resetFeSdk and getDocumentPendingCount check
     * isInitialized.
     */
    private lateinit var sdkContainer: SDKContainer
    /**
     * Created on demand by several helpers (preferences ?: Preferences(this)) and replaced with a
     * fresh instance at the start of most FE flows.
     */
    private var preferences: Preferences? = null
    private var barcodeWedge: BarcodeWedgeBridge? = null
    private var magTekHandler: MagTekHandler? = null
    private var customerDisplayHost: CustomerDisplayHost? = null
    private var lanNetworkLocks: LanNetworkLocks? = null
    /**
     * Set while Dart listens on FE_LOG_CHANNEL. When it is null, feLog writes to logcat only.
     */
    private var feLogSink: EventChannel.EventSink? = null

    /** Enables step-by-step FE/auth logs; off by default. */
    @Volatile
    private var feInternalLogs: Boolean = false

    private val TAG = "MainActivity"

    /**
     * Open FE replies; all of them are failed when the uncaught-exception guard
     * catches an FE SDK crash, so the channel does not wait forever.
     */
    private val openFeReplies = Collections.synchronizedSet(mutableSetOf<SingleReply>())

    /** The guard this activity installed and the handler it replaced; onDestroy puts that one back. */
    private var feUncaughtGuard: Thread.UncaughtExceptionHandler? = null
    private var feUncaughtPrevious: Thread.UncaughtExceptionHandler? = null

    /**
     * The order matters: the BouncyCastle provider is registered before any FE SDK crypto can run,
     * and the stderr filter and crash guard are in place before FE calls arrive from Flutter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Locks are held for the activity's lifetime and released in onDestroy.
        lanNetworkLocks = LanNetworkLocks(this).also { it.acquire() }
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        ensureBouncyCastleProvider()
        installVendorStackTraceFilter()
        installFeUncaughtGuard()
        requestPermissionsIfNeeded()
    }

    /**
     * Installs a filter on System.err that drops vendor stack frames while
     * passing other output through intact. Installed only once per process.
     */
    private fun installVendorStackTraceFilter() {
        // The flag is set before System.setErr, so a recursive or later call returns at once.
        if (vendorErrFilterInstalled) return
        vendorErrFilterInstalled = true
        // Captured so that non-vendor lines still reach the real stderr through
        // FilterOutputStream.out.
        val original = System.err
        System.setErr(
            PrintStream(
                object : FilterOutputStream(original) {
                    // Collects the bytes of the current line. A line is only judged and written
                    // once its newline arrives, so output without a trailing newline stays
                    // buffered until the next newline.
                    private val lineBuf = ByteArrayOutputStream()

                    override fun write(b: Int) {
                        // buffer always returns true, so bytes never go straight to super.write;
                        // every line is emitted from buffer instead.
                        if (!buffer(byteArrayOf(b.toByte()))) super.write(b)
                    }
                    override fun write(buf: ByteArray, off: Int, len: Int) {
                        // Copies only the requested slice, so bytes of buf outside off..off+len
                        // never enter the line buffer.
                        if (!buffer(buf.copyOfRange(off, off + len))) super.write(buf, off, len)
                    }
                    // True = captured into the line buffer (caller skips the real write).
                    private fun buffer(chunk: ByteArray): Boolean {
                        for (b in chunk) {
                            if (b.toInt() == '\n'.code) {
                                // The line is decoded only at the newline, so a multi-byte UTF-8
                                // character split across two writes is still decoded whole.
                                val line = String(lineBuf.toByteArray(), Charsets.UTF_8)
                                lineBuf.reset()
                                // Drops only stack-frame lines that start with "at " after
                                // trimming. Example: "\tat org.json.JSONObject.get(...)" is
                                // dropped, while "java.lang.RuntimeException: org.json error" is
                                // kept because it is not a frame line.
                                val vendorFrame =
                                    line.trimStart().startsWith("at ") &&
                                        (line.contains("tfhka", true) ||
                                            line.contains("emiterlibrary", true) ||
                                            line.contains("org.apache.http", true) ||
                                            line.contains("org.json", true))
                                if (!vendorFrame) {
                                    // Writes to the original stream with the newline added back,
                                    // since the newline byte itself was consumed and not buffered.
                                    out.write((line + "\n").toByteArray())
                                }
                            } else {
                                // Masking keeps the byte in the 0..255 range that
                                // ByteArrayOutputStream.write(Int) stores.
                                lineBuf.write(b.toInt() and 0xFF)
                            }
                        }
                        return true
                    }
                },
                true,
            ),
        )
    }

    /** Registers BouncyCastle as the first security provider when "BC" is missing. */
    private fun ensureBouncyCastleProvider() {
        try {
            // If any provider is already registered under the name "BC", it is left as it is and
            // nothing is inserted.
            if (Security.getProvider("BC") != null) return
            // Position 1 makes this provider preferred over the platform providers when an
            // algorithm is requested without naming a provider.
            Security.insertProviderAt(BouncyCastleProvider(), 1)
        } catch (t: Throwable) {
            // A failure is only logged; FE certificate loading may then fail later, and
            // isTfhkaThrowable can match that error.
            Log.e(TAG, "HKA crypto: failed to register BouncyCastleProvider: ${t.message}", t)
        }
    }

    /**
     * Replaces the process default handler. FE-related crashes are logged and answered over the
     * channel, and reach the previous handler only from the main thread; every other throwable is
     * passed on unchanged.
     */
    private fun installFeUncaughtGuard() {
        // Captured once per install, so any other throwable still reaches the handler that was
        // active before this one.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        feUncaughtPrevious = previous
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            val tfhka = isTfhkaThrowable(throwable)
            if (tfhka) {
                val msg =
                    "HKA SDK fatal ${throwable::class.java.simpleName} on ${thread.name}: ${throwable.message}"
                Log.e(TAG, msg, throwable)
                runCatching { feLog("f", msg) }
                // Each open FE reply gets ERROR_FE_FATAL, so Dart futures waiting on SDK callbacks
                // that will never fire complete instead of hanging.
                runCatching {
                    failAllOpenFeReplies(
                        "ERROR_FE_FATAL",
                        throwable.message ?: msg,
                        mapOf("exceptionType" to throwable::class.java.simpleName),
                    )
                }
                // FE SDK failures are not passed on to the previous handler, except on the main
                // thread: its looper has ended, so the app cannot go on.
                if (thread === Looper.getMainLooper().thread) previous?.uncaughtException(thread, throwable)
            } else {
                // A null previous handler means a non-FE throwable is dropped here.
                previous?.uncaughtException(thread, throwable)
            }
        }
        feUncaughtGuard = Thread.getDefaultUncaughtExceptionHandler()
    }

    /**
     * A throwable counts as FE-related when any frame in its cause chain names the FE SDK
     * packages. Crypto-style failures also count, but only while an FE reply is open. Example: a
     * "key store mac" message with no FE frames is treated as FE only during an FE call; otherwise
     * it goes to the previous handler.
     */
    private fun isTfhkaThrowable(throwable: Throwable): Boolean {
        if (stackMentionsFeSdk(throwable)) return true
        // BouncyCastle / PKCS12 failures only count while an FE reply is open.
        if (!hasOpenFeReply()) return false
        // Walks the cause chain and checks each level by both message and stack, since the FE SDK
        // often wraps crypto errors.
        var current: Throwable? = throwable
        while (current != null) {
            val typeName = current::class.java.name
            val msg = current.message.orEmpty()
            val isBcClassNotFound =
                (typeName.contains("NoClassDefFoundError") ||
                    typeName.contains("ClassNotFoundException")) &&
                    (msg.contains("BouncyCastle", ignoreCase = true) ||
                        msg.contains("org.bouncycastle", ignoreCase = true))
            val isPkcs12KeystoreIssue =
                msg.contains("PKCS12", ignoreCase = true) ||
                    msg.contains("key store mac", ignoreCase = true)
            val isBcProviderRename = msg.contains("BouncyCastleProvider", ignoreCase = true)
            if (isBcClassNotFound || isPkcs12KeystoreIssue || isBcProviderRename) {
                return true
            }
            if (stackMentionsFeSdk(current)) return true
            current = current.cause
        }
        return false
    }

    /**
     * Scans every frame of the throwable and of each cause, matching substrings without regard to
     * case. Suppressed exceptions are not scanned.
     */
    private fun stackMentionsFeSdk(throwable: Throwable): Boolean {
        var current: Throwable? = throwable
        while (current != null) {
            for (frame in current.stackTrace) {
                val cls = frame.className
                if (cls.contains("tfhka", ignoreCase = true) ||
                    cls.contains("emiterlibrary", ignoreCase = true) ||
                    cls.contains("tf_pa_felsoft", ignoreCase = true) ||
                    cls.contains("FelSoft", ignoreCase = true)
                ) {
                    return true
                }
            }
            current = current.cause
        }
        return false
    }

    /**
     * Calling this twice with the same result is harmless: a SingleReply is returned as is, and
     * adding it to the set again does nothing. This is why the POS channel wrapper and the start*
     * methods end up sharing one reply object.
     */
    private fun trackFeReply(result: MethodChannel.Result): SingleReply =
        if (result is SingleReply) {
            openFeReplies.add(result)
            result
        } else {
            SingleReply(result).also { openFeReplies.add(it) }
        }

    private fun hasOpenFeReply(): Boolean = openFeReplies.isNotEmpty()

    /**
     * Iterating a synchronizedSet needs its lock, and error() removes each reply from the set
     * while the loop runs, so a copy taken under the lock is iterated instead.
     */
    private fun failAllOpenFeReplies(code: String, message: String, details: Any?) {
        val snapshot = synchronized(openFeReplies) { openFeReplies.toList() }
        for (reply in snapshot) {
            // Each reply is failed on its own; one reply throwing does not stop the others from
            // being failed.
            runCatching { reply.error(code, message, details) }
        }
    }

    /**
     * Sends `error()` at most once for a SingleReply; for other results,
     * failures while replying are logged and ignored.
     */
    private fun replyChannelFailure(
        result: MethodChannel.Result,
        code: String,
        message: String?,
        throwable: Throwable? = null,
    ) {
        // Details carry only the exception's simple class name, never its stack or fields.
        val details =
            throwable?.let {
                mapOf<String, Any>("exceptionType" to it::class.java.simpleName)
            }
        if (result is SingleReply) {
            // The reply may already have been sent by an SDK callback before the exception
            // surfaced; in that case the failure is logged and dropped.
            if (result.isAnswered()) {
                Log.w(TAG, "replyChannelFailure skipped — FE reply already sent")
                return
            }
            result.error(code, message, details)
            return
        }
        // Any exception thrown while replying on a plain result is logged instead of thrown, so a
        // crash inside the channel handler cannot escape through its error path.
        runCatching { result.error(code, message, details) }.onFailure {
            Log.w(TAG, "replyChannelFailure ignored: ${it.message}")
        }
    }

    private fun requestPermissionsIfNeeded() {
        // The Bluetooth connect and scan runtime permissions exist only from Android 12 (S), so
        // older devices skip the request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        val permissions =
            listOf(
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN
            )
        // Both permissions are requested together if either one is missing; the grant result is
        // not awaited here.
        val needed = permissions.any { permission ->
            ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED
        }
        if (needed) requestPermissions(permissions.toTypedArray(), 1001)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // The wedge sees every key event first. Keys it consumes never reach Flutter, so scanner
        // keystrokes are not typed into focused fields.
        val consumedByWedge = barcodeWedge?.handleKeyEvent(event) == true
        return if (consumedByWedge) true else super.dispatchKeyEvent(event)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // The previous bridge is disposed before a new one is created, so a reconfigured engine
        // does not leave two bridges listening.
        barcodeWedge?.dispose()
        barcodeWedge = BarcodeWedgeBridge(this)
        EventChannel(
                flutterEngine.dartExecutor.binaryMessenger,
                "melleto/barcode_wedge"
        ).setStreamHandler(barcodeWedge)

        EventChannel(flutterEngine.dartExecutor.binaryMessenger, FE_LOG_CHANNEL)
                .setStreamHandler(object : EventChannel.StreamHandler {
                    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                        // Only one listener is kept; a new onListen replaces the earlier sink.
                        feLogSink = events
                    }

                    override fun onCancel(arguments: Any?) {
                        feLogSink = null
                    }
                })

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, APP_CONTROL_CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "restartApp" -> {
                        try {
                            scheduleAppRestart()
                            result.success(true)
                        } catch (t: Throwable) {
                            Log.e(TAG, "restartApp failed: ${t.message}", t)
                            result.error("RESTART_FAILED", t.message, null)
                        }
                    }
                    "getWindowBrightness" -> result.success(window.attributes.screenBrightness.toDouble())
                    "setWindowBrightness" -> {
                        // A missing value becomes -1, which clears the override and returns to the
                        // system brightness; other values are in the 0..1 range.
                        val value = (call.argument<Number>("value") ?: -1).toFloat()
                        // Window attributes must change on the UI thread. The reply is sent before
                        // that runnable runs, so success does not mean the change is already
                        // visible.
                        runOnUiThread {
                            val lp = window.attributes
                            lp.screenBrightness = value
                            window.attributes = lp
                        }
                        result.success(true)
                    }
                    "exitReasonsSince" -> {
                        // getHistoricalProcessExitReasons requires API 30; older devices get an
                        // empty list rather than an error.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                            result.success(emptyList<Any>())
                        } else {
                            val sinceMs = (call.argument<Number>("sinceMs") ?: 0).toLong()
                            val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                            // Asks for at most the 10 most recent records (pid 0 means any
                            // process), then keeps those strictly newer than sinceMs. pss and rss
                            // are reported in KB.
                            val list =
                                am.getHistoricalProcessExitReasons(packageName, 0, 10)
                                    .filter { it.timestamp > sinceMs }
                                    .map {
                                        mapOf(
                                            "timestamp" to it.timestamp,
                                            "reason" to it.reason,
                                            "status" to it.status,
                                            "importance" to it.importance,
                                            "pssKb" to it.pss,
                                            "rssKb" to it.rss,
                                            "description" to (it.description ?: ""),
                                        )
                                    }
                            result.success(list)
                        }
                    }
                    "memoryProfile" -> {
                        val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                        val mi = ActivityManager.MemoryInfo()
                        am.getMemoryInfo(mi)
                        result.success(
                            mapOf(
                                "totalMemBytes" to mi.totalMem,
                                "isLowRamDevice" to am.isLowRamDevice,
                                "memoryClassMb" to am.memoryClass,
                                "largeMemoryClassMb" to am.largeMemoryClass,
                            ),
                        )
                    }
                    else -> result.notImplemented()
                }
            }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, DB_EXPLORER_CHANNEL).setMethodCallHandler { call, result ->
            when (call.method) {
                "pickZipFile" -> openZipPicker(result)
                "prepareImportZip" -> {
                    val uri = call.argument<String>("uri")
                    // Both null and blank URIs are rejected before any thread starts.
                    if (uri.isNullOrBlank()) {
                        result.error("INVALID_URI", "ZIP uri is required.", null)
                    } else {
                        prepareImportZip(uri, result)
                    }
                }
                "finishApp" -> {
                    // Closes every activity in the task; the process itself is not killed.
                    finishAffinity()
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }

        // Every method passes through one try/catch, so an exception thrown synchronously by any
        // handler becomes a channel error instead of a crash.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, POSLINK_CHANNEL).setMethodCallHandler { call, rawResult ->
            val result =
                if (isFeChannelMethod(call.method)) {
                    trackFeReply(rawResult)
                } else {
                    rawResult
                }
            try {
                dispatchPosLink(call, result)
            } catch (t: Throwable) {
                if (isFeChannelMethod(call.method)) {
                    feLog("f", "HKA channel ${call.method} crash: ${t::class.java.simpleName}: ${t.message}")
                } else {
                    Log.e(TAG, "poslink ${call.method} crash: ${t.message}", t)
                }
                // FE failures use ERROR_FE and everything else ERROR. For example, the
                // printSummary exception ends here as ERROR with its message.
                val code = if (isFeChannelMethod(call.method)) "ERROR_FE" else "ERROR"
                replyChannelFailure(result, code, t.message ?: "Unexpected native error", t)
            }
        }
        // Built after the channels above, on the same engine.
        magTekHandler = MagTekHandler(flutterEngine, this)

        HubPrintBridge.register(flutterEngine, applicationContext)

        customerDisplayHost = CustomerDisplayHost(this).also { it.register(flutterEngine) }
    }

    /**
     * Schedules a relaunch 800 ms ahead, then finishes the task and kills the process at 250 ms,
     * so the old process is gone before the alarm starts a new one. A missing launch intent
     * throws, which restartApp reports as RESTART_FAILED.
     */
    private fun scheduleAppRestart() {
        val intent =
            packageManager.getLaunchIntentForPackage(packageName)
                ?: throw IllegalStateException("no launch intent")
        // NEW_TASK with CLEAR_TASK starts a fresh task when the alarm fires from outside any
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        val pending =
            PendingIntent.getActivity(
                applicationContext,
                9101,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        val alarm = applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // setAndAllowWhileIdle lets the alarm fire even if the device is idle in Doze.
        alarm.setAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis() + 800L,
            pending,
        )
        Handler(Looper.getMainLooper()).postDelayed(
            {
                finishAffinity()
                android.os.Process.killProcess(android.os.Process.myPid())
            },
            250L,
        )
    }

    /**
     * These methods get SingleReply wrapping and FE error codes. setFeInternalLogs and
     * cancelTransaction are deliberately absent, so they use the raw result.
     */
    private fun isFeChannelMethod(method: String): Boolean =
        method == "melletoFE" ||
            method == "emitPending" ||
            method == "getDocumentPendingCount" ||
            method == "getFeFolios" ||
            method == "getFeLicenseExpiry" ||
            method == "loadSignature" ||
            method == "resetFeSdk" ||
            method == "feCertificateStatus" ||
            method == "validateRuc"

    private fun dispatchPosLink(call: MethodCall, result: MethodChannel.Result) {
        // Handled before the main switch; it replies with the value now in effect, and a missing
        // argument turns internal logs off.
        if (call.method == "setFeInternalLogs") {
            feInternalLogs = call.argument<Boolean>("enabled") ?: false
            result.success(feInternalLogs)
            return
        }

        when (call.method) {
            "melletoFE" -> {
                applyFeInternalLogsArg(call)
                // The default document number is used only in log labels.
                val docNo = call.argument<String>("documentNumber") ?: "0000000000"
                val certificate = call.argument<Map<String, Any?>>("certificate")
                // Returns the same SingleReply the channel wrapper already registered.
                val once = trackFeReply(result)
                feLogJson("melletoFE doc=$docNo", call.arguments)
                try {
                    sdkContainer = SDKFactory.createInstance(this)
                } catch (t: Throwable) {
                    feLog("f", "HKA SDKFactory crash: ${t::class.java.simpleName}: ${t.message}")
                    val errorCode =
                        mapOf(
                            "Error" to (t.message ?: "Error al iniciar SDK FE"),
                            "ExceptionType" to t::class.java.simpleName,
                        )
                    // The error message is itself JSON with Error and ExceptionType, which is the
                    // same shape later emission errors use.
                    once.error("ERROR_CODE", Gson().toJson(errorCode), null)
                    return
                }
                preferences = Preferences(this)

                // A QR different from the cached one wipes the local FE state (keeping the p12)
                // and recreates the SDK before emitting.
                val qrForWipe = certificate?.get("qr") as? String ?: ""
                if (shouldResetForQr(qrForWipe)) {
                    feLog("w", "stale QR/PAC cache before emitOffline — wipe keep p12 leftover=${feSdkInventory()}")
                    // The p12 is kept because loadCertificate below needs it; auth, settings and
                    // local FE data are cleared.
                    clearFeSdkState(deleteP12 = false)
                    try {
                        // Recreated after the wipe so the new container starts from the cleared
                        // storage.
                        sdkContainer = SDKFactory.createInstance(this)
                    } catch (t: Throwable) {
                        feLog("f", "HKA SDKFactory recreate crash: ${t::class.java.simpleName}: ${t.message}")
                        val errorCode =
                            mapOf(
                                "Error" to (t.message ?: "Error al reiniciar SDK FE"),
                                "ExceptionType" to t::class.java.simpleName,
                            )
                        once.error("ERROR_CODE", Gson().toJson(errorCode), null)
                        return
                    }
                }
                val document = GeneralDocument()
                val jsonData =
                    try {
                        // jsonData is logged and echoed in every later reply for this document,
                        // whether it succeeds or fails.
                        generateDocument(call, document)
                    } catch (t: Throwable) {
                        feLog("f", "HKA generateDocument crash doc=$docNo: ${t::class.java.simpleName}: ${t.message}")
                        val errorCode =
                            mapOf(
                                "Error" to (t.message ?: "Error al armar documento FE"),
                                "ExceptionType" to t::class.java.simpleName,
                                "jsonData" to "",
                            )
                        once.error("ERROR_CODE", Gson().toJson(errorCode), null)
                        return
                    }
                feLogJson("generateDocument doc=$docNo", jsonData)

                // loadCertificate reports back through exactly one of onReady or onError, and each
                // path below answers once.
                loadCertificate(
                    context = context,
                    certificate = certificate,
                    onReady = {
                        try {
                            sdkContainer.emitOffline(
                                certificate?.get("qr") as? String,
                                document,
                                object : CallbackResult<String> {
                                    override fun onSuccess(data: String) {
                                        // Starts from Error "" and the built jsonData, then copies
                                        // in every key of the SDK's JSON object. A key named Error
                                        // in the SDK data overwrites the empty one. If data cannot
                                        // be parsed, the raw text is kept under rawResult.
                                        val responseMap = mutableMapOf<String, Any?>("Error" to "", "jsonData" to jsonData)
                                        Gson().apply {
                                            runCatching {
                                                fromJson(data, HashMap::class.java)?.forEach {
                                                    responseMap[it.key.toString()] = it.value
                                                }
                                            }.onFailure {
                                                responseMap["rawResult"] = data
                                            }
                                            // The success payload is a JSON string, not a map, so
                                            // Dart decodes it the same way as the error messages.
                                            once.success(toJson(responseMap))
                                        }
                                        Log.i("EmitOffline", "Data ok = $data")
                                    }

                                    override fun onException(throwable: Throwable) {
                                        val exceptionMap = mutableMapOf<String, Any?>("Error" to (throwable.message ?: "Ocurrió un error"), "jsonData" to jsonData)
                                        once.error("ERROR_CODE", Gson().toJson(exceptionMap), null)
                                        Log.i("EmitOffline", "Data error = $throwable")
                                    }
                                }
                            )
                        } catch (t: Throwable) {
                            feLog("f", "HKA emitOffline crash doc=$docNo: ${t::class.java.simpleName}: ${t.message}")
                            val exceptionMap =
                                mutableMapOf<String, Any?>(
                                    "Error" to (t.message ?: "Ocurrió un error"),
                                    "ExceptionType" to t::class.java.simpleName,
                                    "jsonData" to jsonData,
                                )
                            once.error("ERROR_CODE", Gson().toJson(exceptionMap), null)
                        }
                    },
                    onError = { message ->
                        feLog("e", "HKA emitOffline cert load failed: $message")
                        once.error("ERROR_CODE", Gson().toJson(mapOf("Error" to message, "jsonData" to jsonData)), null)
                    },
                )
                return
            }

            "emitPending" -> return startEmitPending(call, result)
            "getDocumentPendingCount" -> return startGetDocumentPendingCount(call, result)
            "getFeFolios" -> return startGetFeFolios(call, result)
            "getFeLicenseExpiry" -> return startGetFeLicenseExpiry(call, result)
            "loadSignature" -> {
                applyFeInternalLogsArg(call)
                // Drops all local FE state, including the p12, before downloading the certificate.
                clearFeSdkState(deleteP12 = true)
                val urlCertificate = call.argument<String>("urlCertificate") ?: ""
                downloadFile(result, urlCertificate, this, ::feLog)
                return
            }
            // Wipes local FE artifacts and recreates the SDK if it was already created.
            "resetFeSdk" -> {
                applyFeInternalLogsArg(call)
                // Both flags default to true, so a bare resetFeSdk call performs the fullest wipe.
                val deleteP12 = call.argument<Boolean>("deleteP12") ?: true
                val wipeXml = call.argument<Boolean>("wipeXml") ?: true
                val deleted = clearFeSdkState(deleteP12, wipeXml)
                // The container is only recreated if one existed; otherwise the next FE call
                // creates it.
                if (::sdkContainer.isInitialized) {
                    runCatching { sdkContainer = SDKFactory.createInstance(this) }.onFailure {
                        feLog("f", "HKA resetFeSdk recreate crash: ${it::class.java.simpleName}: ${it.message}")
                        // Here the wipe has already happened, so the error only reports that the
                        // SDK could not be recreated.
                        replyChannelFailure(result, "ERROR_FE", it.message, it)
                        return
                    }
                }
                // deleted lists each removed path with its delete result, as built by
                // clearFeSdkState.
                result.success(mapOf("deleteP12" to deleteP12, "wipeXml" to wipeXml, "deleted" to deleted))
                return
            }
            // Reports whether the local p12 certificate exists and its size.
            "feCertificateStatus" -> {
                applyFeInternalLogsArg(call)
                // Uses the same filesDir/certificate.p12 path that loadCertificate reads and
                // clearFeSdkState deletes. len is 0 when the file is missing.
                val p12 = File(filesDir, "certificate.p12")
                result.success(mapOf("exists" to p12.exists(), "len" to p12.length()))
                return
            }
            "cancelTransaction" -> {
                PosLinkLib.cancelActiveTransaction()
                result.success(true)
                return
            }
            "validateRuc" -> {
                applyFeInternalLogsArg(call)
                // Recreates the SDK but loads no certificate; only license auth runs before the
                // RUC check.
                runCatching { sdkContainer = SDKFactory.createInstance(this) }.onFailure {
                    feLog("f", "HKA validateRuc SDKFactory crash: ${it::class.java.simpleName}: ${it.message}")
                    replyChannelFailure(result, "ERROR validateRuc", it.message, it)
                    return
                }
                val ruc = call.argument<String>("ruc") ?: ""
                val typeRuc = call.argument<String>("typeRuc") ?: ""
                authUnlimitedValidateRuc(call, result, ruc, typeRuc)
                return
            }
        }

        // Static and shared by all handler instances. It is set just before any non-FE handler
        // runs.
        BaseHandler.APP_VERSION_NAME = versionName

        when (call.method) {
            "pay" -> PaymentHandler(applicationContext, call, result).run()
            "refund" -> RefundHandler(applicationContext, call, result).run()
            "void" -> VoidHandler(applicationContext, call, result).run()
            "closeBatch" -> CloseBatchHandler(applicationContext, call, result).run()
            "printInvoice" -> InvoicePrintHandler(applicationContext, call, result).run()
            "printRestaurantInvoice" -> RestaurantInvoicePrintHandler(applicationContext, call, result).run()
            "kitchenOrder" -> KitchenOrderPrintHandler(applicationContext, call, result).run()
            "kitchenOrderRestaurant" -> KitchenOrderRestaurantPrintHandler(applicationContext, call, result).run()
            "printCashInOut" -> CashInOutPrintHandler(applicationContext, call, result).run()
            "printSummary" -> {
                // Thrown on purpose; the channel wrapper turns it into an ERROR reply.
                throw UnsupportedOperationException("printSummary is not implemented")
            }
            else -> result.notImplemented()
        }
    }

    override fun onDestroy() {
        // Each resource is disposed and then nulled, so a late key event or a second destroy path
        // finds nothing to use.
        barcodeWedge?.dispose()
        barcodeWedge = null
        customerDisplayHost?.dispose()
        customerDisplayHost = null
        lanNetworkLocks?.release()
        lanNetworkLocks = null
        if (Thread.getDefaultUncaughtExceptionHandler() === feUncaughtGuard) {
            Thread.setDefaultUncaughtExceptionHandler(feUncaughtPrevious)
        }
        super.onDestroy()
    }

    /**
     * Without a sink the event only goes to logcat. With one, it is sent on the UI thread together
     * with a millisecond timestamp.
     */
    private fun emitEvent(type: String, value: String, sink: EventChannel.EventSink? = null) {
        Log.d(TAG, "$type: $value")

        sink?.let {
            runOnUiThread {
                it.success(mapOf(
                    "type" to type,
                    "value" to value,
                    "timestamp" to System.currentTimeMillis()
                ))
            }
        }
    }

    private fun openZipPicker(flutterResult: MethodChannel.Result) {
        // Only one picker may be open at a time, because its answer is kept in a single field
        // until onActivityResult.
        if (pendingZipPickerResult != null) {
            flutterResult.error("PICKER_IN_PROGRESS", "A file picker request is already in progress.", null)
            return
        }

        pendingZipPickerResult = flutterResult
        try {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "*/*"
                putExtra(
                    Intent.EXTRA_MIME_TYPES,
                    arrayOf("application/zip", "application/x-zip-compressed", "multipart/x-zip")
                )
            }
            startActivityForResult(intent, PICK_ZIP_REQUEST_CODE)
        } catch (e: Exception) {
            // Cleared on launch failure so that a later pickZipFile call is not rejected as still
            // in progress.
            pendingZipPickerResult = null
            flutterResult.error("PICKER_ERROR", e.message ?: "Unable to open ZIP picker", null)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != PICK_ZIP_REQUEST_CODE) return

        // With no pending result there is nobody to answer, so the result is ignored.
        val flutterResult = pendingZipPickerResult ?: return
        pendingZipPickerResult = null

        // A cancelled picker replies with null rather than an error, so Dart can tell a cancel
        // apart from a failure.
        if (resultCode != Activity.RESULT_OK) {
            flutterResult.success(null)
            return
        }

        val uri = data?.data
        if (uri == null) {
            flutterResult.error("NO_FILE", "No file selected.", null)
            return
        }
        // The URI string is what Dart passes back to prepareImportZip.
        flutterResult.success(uri.toString())
    }

    private fun prepareImportZip(uriString: String, flutterResult: MethodChannel.Result) {
        // Runs on a plain thread because reading and unpacking the ZIP is blocking I/O. Every
        // reply is posted back to the UI thread.
        Thread {
            var workingDir: File? = null
            try {
                val uri = Uri.parse(uriString)
                val input = contentResolver.openInputStream(uri) ?: throw IOException("Unable to open ZIP file stream.")
                // The millisecond timestamp keeps each import in its own cache folder; any
                // leftover folder with the same name is removed first.
                val root = File(cacheDir, "db_import_${System.currentTimeMillis()}")
                workingDir = root
                if (root.exists()) {
                    root.deleteRecursively()
                }
                if (!root.mkdirs()) {
                    input.close()
                    throw IOException("Unable to create import temp directory.")
                }

                var hasMetadata = false
                var hasPreferences = false
                var hasDb = false
                // ZipInputStream.use also closes the content-resolver stream it wraps.
                ZipInputStream(input).use { zipInput ->
                    var entry = zipInput.nextEntry
                    while (entry != null) {
                        if (!entry.isDirectory) {
                            // Only the base name is kept, so directory parts are dropped. Example:
                            // "backup/data/app.db" becomes root/app.db, and entries with the same
                            // base name overwrite each other.
                            val fileName = File(entry.name).name
                            if (fileName.isNotBlank()) {
                                val targetFile = File(root, fileName)
                                BufferedOutputStream(FileOutputStream(targetFile)).use { out ->
                                    val buffer = ByteArray(8 * 1024)
                                    var read = zipInput.read(buffer)
                                    // read returns -1 at the end of each entry, which ends the
                                    // copy for that file only.
                                    while (read > 0) {
                                        out.write(buffer, 0, read)
                                        read = zipInput.read(buffer)
                                    }
                                    out.flush()
                                }
                                val lower = fileName.lowercase(Locale.getDefault())
                                // Names are compared in lowercase, so "Metadata.JSON" also counts.
                                // Any file ending in .db satisfies the database requirement.
                                if (lower == "metadata.json" || lower == "meta_data.json") hasMetadata = true
                                if (lower == "preferences.json") hasPreferences = true
                                if (lower.endsWith(".db")) hasDb = true
                            }
                        }
                        zipInput.closeEntry()
                        entry = zipInput.nextEntry
                    }
                }

                // All three kinds of file are required. Example: a ZIP with metadata.json and
                // app.db but no preferences.json gets INVALID_ZIP, and its folder is deleted.
                if (!hasMetadata || !hasPreferences || !hasDb) {
                    root.deleteRecursively()
                    runOnUiThread {
                        flutterResult.error(
                            "INVALID_ZIP",
                            "Invalid ZIP. Required files: metadata/meta_data.json, preferences.json and .db",
                            null
                        )
                    }
                    return@Thread
                }

                runOnUiThread {
                    flutterResult.success(
                        mapOf(
                            "success" to true,
                            "workingDir" to root.absolutePath
                        )
                    )
                }
            } catch (e: Exception) {
                // workingDir is only set once the folder path is chosen, so a failure while
                // opening the stream has nothing to delete.
                if (workingDir != null) {
                    workingDir.deleteRecursively()
                }
                runOnUiThread {
                    flutterResult.error("IMPORT_PREPARE_ERROR", e.message ?: "Unable to prepare import ZIP.", null)
                }
            }
        }.start()
    }

    /**
     * Public key for HKA auth: the caller's `publicshKeyFe`, unless it is empty or
     * shorter than the embedded key, in which case the embedded key is used.
     */
    private fun resolvePublicshKeyFe(authMap: Map<String, Any?>?): String {
        // The caller's value is trimmed, and a missing or non-string entry becomes empty.
        val fromCallPublicsh =
            (authMap?.get("publicshKeyFe") as? String)?.trim().orEmpty()

        val embedded =
            "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCKrD1wmN++5KmcfwJJDxisLRG5mW/AfsS51RBZPAeUl84CMkv7pSlArsyNOSQE+dYQVZ7FTdPLRJL7Q+13wPrwGwgjJcrY9b5EtFdXjX5Aw0UaQchylFWn2oy3I5zAEojc+2aGaKOmvN4IsaWPOB0Q6rIV8tzHO7hSQ+SW//0ENwIDAQAB"
                .trim()
        // Length is the only test: a caller key at least as long as the embedded key is used, and
        // a shorter or empty one falls back to the embedded key.
        val fromEnv =
            if (embedded.length > fromCallPublicsh.length || fromCallPublicsh.isEmpty()) embedded else fromCallPublicsh

        // Only lengths are logged, never key contents.
        Log.d(
            "authUnlimited",
            "publicKey fromCall=${fromCallPublicsh.length} " +
                "buildConfig=${embedded.length} envKey=${fromEnv.length}",
        )
        return fromEnv
    }

    /**
     * Stored in lowercase because redactJsonValue lowercases each key before the lookup.
     */
    private val feSecretKeys =
        setOf(
            "passwordcertificate",
            "password",
            "pafelicense",
            "publicshkeyfe",
            "publickey",
            "token",
            "keyprivatesoft",
            "tokenpassword",
            "tokenusuario",
            "urlcertificate",
        )

    /**
     * The level decides the logcat priority, where "f" is also an error. The same message always
     * goes to Flutter as a level/tag/message event.
     */
    private fun feLog(level: String, message: String) {
        when (level) {
            "w" -> Log.w("FE-HKA", message)
            "d" -> Log.d("FE-HKA", message)
            "e" -> Log.e("FE-HKA", message)
            "f" -> Log.e("FE-HKA", message)
            else -> Log.i("FE-HKA", message)
        }
        val event =
            mapOf(
                "level" to level,
                "tag" to "FE-HKA",
                "message" to message,
            )
        // Vendor / worker threads may log; Flutter requires UI thread for channel sends.
        runOnUiThread {
            // Failures while sending to the sink are logged, so a closed stream never throws into
            // the caller that logged.
            runCatching { feLogSink?.success(event) }.onFailure {
                Log.w(TAG, "feLogSink failed: ${it.message}")
            }
        }
    }

    /** Applies the per-call `feInternalLogs` toggle when the argument is present. */
    private fun applyFeInternalLogsArg(call: MethodCall) {
        // A missing argument keeps the current setting, so a toggle sent once stays in effect for
        // later calls.
        call.argument<Boolean>("feInternalLogs")?.let { feInternalLogs = it }
    }

    /** Request/response JSON with sensitive keys redacted. */
    private fun feLogJson(label: String, payload: Any?) {
        // A null payload logs nothing at all.
        if (payload == null) return
        feLog("i", "$label json=${redactFePayload(payload)}")
    }

    /** Auth / certificate internals — only when [feInternalLogs] is on. */
    private fun feLogInternalAuth(message: String) {
        if (!feInternalLogs) return
        feLog("i", "authUnlimited $message")
    }

    private fun feLogInternalEmitPending(payload: Any?) {
        if (!feInternalLogs) return
        // Logs the whole call argument payload, redacted, only when internal logs are enabled.
        val json = payload?.let { " json=${redactFePayload(it)}" }.orEmpty()
        feLog("i", "emitPending call$json")
    }

    /**
     * Strings that look like JSON are parsed and redacted; other strings are shortened with
     * previewFeSecret, and non-strings go through a Gson tree. Any failure logs only a placeholder
     * with the exception type, so a payload that cannot be parsed is never logged raw.
     */
    private fun redactFePayload(payload: Any?): String =
        runCatching {
            val gson = Gson()
            val element: JsonElement =
                when (payload) {
                    is String -> {
                        val trimmed = payload.trim()
                        if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
                            JsonParser.parseString(trimmed)
                        } else {
                            JsonPrimitive(previewFeSecret(trimmed))
                        }
                    }
                    else -> gson.toJsonTree(payload)
                }
            gson.toJson(redactJsonElement(element))
        }.getOrElse { "(unredactable:${it::class.java.simpleName})" }

    /**
     * Rebuilds objects and arrays recursively with redacted values. A primitive at the top level
     * or inside an array is returned unchanged, because redaction depends on the key.
     */
    private fun redactJsonElement(el: JsonElement): JsonElement =
        when {
            el.isJsonObject -> {
                val out = JsonObject()
                el.asJsonObject.entrySet().forEach { (k, v) ->
                    out.add(k, redactJsonValue(k, v))
                }
                out
            }
            el.isJsonArray -> {
                val out = JsonArray()
                el.asJsonArray.forEach { out.add(redactJsonElement(it)) }
                out
            }
            else -> el
        }

    private fun redactJsonValue(key: String, v: JsonElement): JsonElement {
        val k = key.lowercase()
        // Matches the fixed key set plus any key containing "password" or "license". Example:
        // {"passwordCertificate":"secret"} becomes "(redacted,6)", and an empty value becomes
        // "(empty)". A nested object under such a key is measured by its JSON text.
        if (k in feSecretKeys || k.contains("password") || k.contains("license")) {
            val raw = if (v.isJsonPrimitive) v.asString else v.toString()
            return JsonPrimitive(if (raw.isEmpty()) "(empty)" else "(redacted,${raw.length})")
        }
        // QR values keep a short prefix for debugging. A QR that is not a primitive is shown as
        // "(empty,0)".
        if (k == "qr" || k == "qrfe") {
            val raw = if (v.isJsonPrimitive) v.asString else ""
            return JsonPrimitive(previewFeSecret(raw))
        }
        return redactJsonElement(v)
    }

    private fun previewFeSecret(s: String): String {
        if (s.isEmpty()) return "(empty,0)"
        // Example: "abcdefghijk" becomes "abcdefgh...(11)", while "abc" stays "abc(3)".
        return if (s.length <= 8) "$s(${s.length})" else "${s.substring(0, 8)}...(${s.length})"
    }

    /**
     * Every directory the HKA SDK may store local documents/certs/XML/settings in,
     * under external and internal app storage, without duplicates.
     */
    private fun feDataRoots(): List<File> {
        // External roots come first and internal ones last. getExternalFilesDir may be null when
        // no external storage is mounted, and those entries are then simply skipped.
        val roots = mutableListOf<File>()
        getExternalFilesDir("documents/data")?.let(roots::add)
        getExternalFilesDir("documents")?.let(roots::add)
        getExternalFilesDir(null)?.let { ext ->
            roots += File(ext, "documents")
            roots += File(ext, "documents/data")
            roots += File(ext, "xml")
            roots += File(ext, "settings")
        }
        roots += File(filesDir, "documents")
        roots += File(filesDir, "documents/data")
        roots += File(filesDir, "xml")
        roots += File(filesDir, "settings")
        // getExternalFilesDir("documents") and File(ext, "documents") name the same folder.
        // Deduplicating by absolute path keeps the first entry, so the same folder is not walked
        // or wiped twice.
        val seen = HashSet<String>()
        return roots.filter { seen.add(it.absolutePath) }
    }

    /** Comma-separated names of the files left under the FE SDK storage roots. */
    private fun feSdkInventory(): String =
        runCatching {
            val names = linkedSetOf<String>()
            feDataRoots().forEach { root ->
                if (!root.exists()) return@forEach
                // Only file names are kept, walked at most 4 levels deep, so the same name in two
                // roots is listed once. The result is meant for logging only.
                root.walkTopDown().maxDepth(4).forEach { f ->
                    if (f.isFile) names.add(f.name)
                }
            }
            if (names.isEmpty()) "none" else names.joinToString(",")
        }.getOrElse { "inventory-error:${it::class.java.simpleName}" }

    /**
     * Clears the cached FE auth and deletes local FE files.
     * - [deleteP12] also drops the local P12.
     * - [wipeXml] wipes every FE data root; otherwise only their `settings` folders.
     * Returns the deleted paths with their delete result.
     */
    private fun clearFeSdkState(deleteP12: Boolean, wipeXml: Boolean = true): List<String> {
        // Auth is cleared first, then the certificate scratch file, optionally the p12, then the
        // FE roots. Any failure is logged and rethrown, so each caller's own catch sends the
        // channel error.
        try {
            // The instance is created here if it is missing, so auth is cleared even when no FE
            // flow has run yet.
            val prefs = preferences ?: Preferences(this)
            preferences = prefs
            prefs.clearFeAuth()
            val deleted = mutableListOf<String>()
            // Records each path that existed, with its delete result. Missing paths are not
            // listed, so an already clean device returns an empty list.
            fun wipe(f: File) {
                if (f.exists()) {
                    val ok = if (f.isDirectory) f.deleteRecursively() else f.delete()
                    deleted += "${f.absolutePath} ok=$ok"
                }
            }
            // App-private scratch file used to materialize the certificate.
            wipe(File(cacheDir, "temp_file"))
            if (deleteP12) {
                wipe(File(filesDir, "certificate.p12"))
            }
            feDataRoots().forEach { root ->
                if (root.exists()) {
                    // With wipeXml false only each root's settings folder is removed.
                    // startEmitPending uses this to keep locally stored documents while dropping
                    // SDK settings.
                    if (wipeXml) {
                        wipe(root)
                    } else {
                        wipe(File(root, "settings"))
                    }
                }
            }
            feLog(
                "d",
                "wipe done deleteP12=$deleteP12 wipeXml=$wipeXml items=${deleted.size} leftover=${feSdkInventory()}",
            )
            return deleted
        } catch (t: Throwable) {
            feLog("f", "HKA clearFeSdkState crash: ${t::class.java.simpleName}: ${t.message}")
            throw t
        }
    }

    /** True when a non-blank incoming license differs from the cached one. */
    private fun shouldResetFeSdk(incomingLicense: String): Boolean {
        val prefs = preferences ?: Preferences(this)
        preferences = prefs
        val current = prefs.license.orEmpty()
        // Both values must be non-blank and different. Example: stored "A" and incoming "B" gives
        // true; stored "" and incoming "B" gives false.
        return incomingLicense.isNotBlank() && current.isNotBlank() && current != incomingLicense
    }

    /** True when a non-blank incoming QR differs from the cached security code. */
    private fun shouldResetForQr(incomingQr: String): Boolean {
        val prefs = preferences ?: Preferences(this)
        preferences = prefs
        val current = prefs.codeSecurity.orEmpty()
        // Compared against the codeSecurity that loadCertificate stores from the last QR used.
        return incomingQr.isNotBlank() && current.isNotBlank() && current != incomingQr
    }

    /**
     * Derives the base64 public key from a base64 PKCS#8 RSA private key,
     * trying several Base64 decode flags.
     */
    private fun publicKeyFromLicensePrivate(pkcs8Base64: String): String? {
        if (pkcs8Base64.isBlank()) return null
        // Whitespace and line breaks are removed before decoding, so PEM-style wrapped text is
        // accepted.
        val clean = pkcs8Base64.replace("\\s".toRegex(), "")
        // Each flag is tried in turn, and any failure (bad Base64, a key that is not PKCS#8 or not
        // RSA CRT) moves on to the next. If all three fail, the result is null.
        for (flags in intArrayOf(Base64.DEFAULT, Base64.NO_WRAP, Base64.URL_SAFE)) {
            try {
                val keyBytes = Base64.decode(clean, flags)
                // The cast to RSAPrivateCrtKey gives access to the public exponent, which a plain
                // RSAPrivateKey does not expose; the public key is rebuilt from the modulus and
                // that exponent.
                val privateKey = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(keyBytes)) as RSAPrivateCrtKey
                val publicKey =
                    KeyFactory.getInstance("RSA").generatePublic(
                        RSAPublicKeySpec(privateKey.modulus, privateKey.publicExponent),
                    )
                // Returns the X.509-encoded public key in Base64 on one line, the same form as the
                // embedded key.
                return Base64.encodeToString(publicKey.encoded, Base64.NO_WRAP)
            } catch (_: Exception) {
                // try next decode flag
            }
        }
        return null
    }

    /** Public key derived from the license's private key; cached per license. */
    private fun derivedFeKeyForLicense(license: String): String? {
        // Cache hit only when the license text is the same, character for character.
        cachedFeLicenseKey?.let { (cachedLicense, key) ->
            if (cachedLicense == license) return key
        }
        val key =
            try {
                val data = ReadLicense().GetReadLicenseAndroid(license)
                // Only lengths and non-secret license fields are logged, and only with internal
                // logs on.
                feLogInternalAuth(
                    "licenseDecrypt userLen=${data.tokenUsuario?.length ?: 0} " +
                        "pwdLen=${data.tokenPassword?.length ?: 0} privLen=${data.keyPrivateSoft?.length ?: 0} " +
                        "ruc=${data.rucCliente ?: ""} env=${data.ambiente ?: ""} " +
                        "suc=${data.sucursal ?: ""} pos=${data.puntoFacturacion ?: ""}",
                )
                publicKeyFromLicensePrivate(data.keyPrivateSoft.orEmpty())
            } catch (t: Throwable) {
                feLog("f", "HKA licenseDecrypt crash: ${t::class.java.simpleName}: ${t.message}")
                null
            }
        // Failures are not cached, so a license that fails to parse is decoded again on every
        // attempt.
        if (key != null) cachedFeLicenseKey = license to key
        return key
    }

    /** Public key candidates in the order authUnlimited tries them. Empty = abort auth. */
    private fun publicKeyCandidates(
        license: String,
        authMap: Map<String, Any?>?,
    ): List<Pair<String, String>> {
        // Builds an ordered, deduplicated list: the key derived from the license first, labelled
        // "derived", then the embedded-or-caller key labelled "env" if it differs. Example:
        // derived null and embedded present gives only [env]; identical keys give only [derived].
        val embedded = resolvePublicshKeyFe(authMap)
        val derived = derivedFeKeyForLicense(license)
        val seen = linkedMapOf<String, String>()
        if (!derived.isNullOrBlank()) seen["derived"] = derived
        if (embedded.isNotBlank() && embedded != derived) seen["env"] = embedded
        feLogInternalAuth(
            "keys derivedLen=${derived?.length ?: 0} envLen=${embedded.length} count=${seen.size}",
        )
        if (derived.isNullOrBlank() && embedded.isNotBlank()) {
            feLogInternalAuth("license private key not parsed; using baked public key")
        }
        if (seen.isEmpty()) {
            feLog("e", "no public key candidates — cannot authUnlimited")
        }
        // The labels travel with the keys so the logs in runAuthUnlimited show which key was
        // tried.
        return seen.entries.map { it.key to it.value }
    }

    private fun licenseFromAuthMap(authMap: Map<String, Any?>?): String =
        authMap?.get("paFeLicense") as? String ?: ""

    private fun isInvalidPublicKey(message: String): Boolean {
        // Recognizes the SDK's Spanish messages for a rejected public key, with and without
        // accents. Only these messages make runAuthUnlimited try the next key.
        val lower = message.lowercase()
        return lower.contains("clave p") ||
            lower.contains("pública inválida") ||
            lower.contains("publica invalida") ||
            lower.contains("verificación de licencia") ||
            lower.contains("verificacion de licencia")
    }

    /** Null-safe failure for HKA auth (parse, keys, JSON). */
    private fun runAuthUnlimited(
        license: String,
        authMap: Map<String, Any?>?,
        onOk: (token: String) -> Unit,
        onFail: (message: String) -> Unit,
    ) {
        // Tries each candidate key in order through the SDK's license auth. Example: with
        // [derived, env], an invalid-key rejection of derived retries with env, while any other
        // error, or a rejection of the last key, calls onFail. On success the token is stored in
        // preferences before onOk runs.
        runCatching {
            // A blank license is rejected before any key work or SDK call.
            if (license.isBlank()) {
                feLog("e", "HKA authUnlimited fail: empty license")
                onFail("Licencia FE vacía")
                return@runCatching
            }
            val tries = publicKeyCandidates(license, authMap)
            if (tries.isEmpty()) {
                feLog("e", "HKA authUnlimited fail: no public key candidates")
                onFail("No hay clave pública FE")
                return@runCatching
            }
            feLogInternalAuth("start licenseLen=${license.length} keyCount=${tries.size} labels=${tries.joinToString(",") { it.first }}")
            // The next attempt starts from inside the SDK callback, so retries happen one after
            // another on whatever thread the SDK uses.
            fun tryAt(index: Int) {
                val (label, publicKey) = tries[index]
                feLogInternalAuth("try key=$label len=${publicKey.length} idx=$index/${tries.size}")
                runCatching {
                    sdkContainer.authUnlimited(
                        license,
                        publicKey,
                        object : CallbackResult<String> {
                            override fun onSuccess(token: String) {
                                feLogInternalAuth("success key=$label tokenLen=${token.length}")
                                // A failure to store the token is ignored, so onOk still receives
                                // it.
                                runCatching { preferences?.token = token }
                                onOk(token)
                            }

                            override fun onException(throwable: Throwable) {
                                val msg = throwable.message ?: "Error auth FE"
                                feLog("f", "HKA auth exception key=$label: ${throwable::class.java.simpleName}: $msg")
                                if (isInvalidPublicKey(msg) && index + 1 < tries.size) {
                                    feLogInternalAuth("publicKey rejected, try next key")
                                    tryAt(index + 1)
                                } else {
                                    onFail(msg)
                                }
                            }
                        },
                    )
                }.onFailure {
                    feLog("f", "HKA authUnlimited call crash: ${it::class.java.simpleName}: ${it.message}")
                    onFail(it.message ?: "Error auth FE")
                }
            }
            tryAt(0)
        }.onFailure {
            feLog("f", "HKA runAuthUnlimited crash: ${it::class.java.simpleName}: ${it.message}")
            onFail(it.message ?: "Error auth FE")
        }
    }

    /** User/password authentication followed by emitPending. */
    private fun auth(
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        // Authenticates with user and password and, on success, stores the token and emits pending
        // documents through the same reply.
        val once = trackFeReply(result)
        runCatching {
            val authMap = call.argument<Map<String, Any?>>("auth")
            val auth = Authentication(
                authMap?.get("user") as? String,
                authMap?.get("password") as? String,
                authMap?.get("ruc") as? String,
                authMap?.get("typeRuc") as? String
            )
            val jsonAuth = Gson().toJson(auth)
            feLog("d", "auth start userLen=${(authMap?.get("user") as? String)?.length ?: 0}")

            sdkContainer.authentication(jsonAuth, object : CallbackResult<String> {
                override fun onSuccess(data: String) {
                    runCatching {
                        preferences?.token = data
                        emitPending(once)
                    }.onFailure {
                        feLog("f", "HKA auth onSuccess crash: ${it::class.java.simpleName}: ${it.message}")
                        once.error("ERROR EmitPending auth: ", it.message ?: "Unknown error", null)
                    }
                }

                override fun onException(throwable: Throwable) {
                    feLog("e", "auth failed: ${throwable.message ?: "Unknown error"}")
                    once.error("ERROR EmitPending auth: ", throwable.message ?: "Unknown error", null)
                }
            })
        }.onFailure {
            feLog("f", "HKA auth crash: ${it::class.java.simpleName}: ${it.message}")
            once.error("ERROR EmitPending auth: ", it.message ?: "Unknown error", null)
        }
    }

    /**
     * Order: fresh SDK, then wipe auth and settings while keeping the p12 and local documents,
     * then a new SDK over the cleared storage, then the certificate, license auth, and finally the
     * pending emission. A failure at any step answers once with an "ERROR EmitPending" code.
     */
    private fun startEmitPending(call: MethodCall, result: MethodChannel.Result) {
        applyFeInternalLogsArg(call)
        val once = trackFeReply(result)
        runCatching {
            sdkContainer = SDKFactory.createInstance(this)
            // Replaced here so that loadCertificate and the auth callbacks write to this instance.
            preferences = Preferences(this)
            val authMap = call.argument<Map<String, Any?>>("auth")
            val certMap = call.argument<Map<String, Any?>>("certificate")
            val license = licenseFromAuthMap(authMap)

            feLogInternalEmitPending(call.arguments)
            // Keeps the p12 and the local XML data; clears auth and settings, then recreates the SDK.
            clearFeSdkState(deleteP12 = false, wipeXml = false)
            sdkContainer = SDKFactory.createInstance(this)

            loadCertificate(
                context = context,
                certificate = certMap,
                onReady = {
                    runAuthUnlimited(
                        license = license,
                        authMap = authMap,
                        onOk = { token ->
                            runCatching {
                                preferences?.token = token
                                // The license is stored only after auth succeeds with it.
                                preferences?.license = license
                                emitPending(once)
                            }.onFailure {
                                feLog("f", "HKA emitPending onOk crash: ${it::class.java.simpleName}: ${it.message}")
                                once.error("ERROR EmitPending auth: ", it.message ?: "Unknown error", null)
                            }
                        },
                        onFail = { message ->
                            feLog("e", "HKA emitPending auth failed: $message")
                            once.error("ERROR EmitPending auth: ", message, null)
                        },
                    )
                },
                onError = { message ->
                    feLog("e", "HKA emitPending cert load failed: $message")
                    once.error("ERROR EmitPending cert: ", message, null)
                },
            )
        }.onFailure {
            feLog("f", "HKA startEmitPending crash: ${it::class.java.simpleName}: ${it.message}")
            once.error("ERROR EmitPending", it.message ?: "Unknown error", null)
        }
    }

    /**
     * Runs license auth and then validates the RUC with the new token. No certificate is loaded on
     * this path.
     */
    private fun authUnlimitedValidateRuc(
        call: MethodCall,
        result: MethodChannel.Result,
        ruc: String,
        typeRuc: String,
    ) {
        val once = trackFeReply(result)
        runCatching {
            val authMap = call.argument<Map<String, Any?>>("auth")
            val license = licenseFromAuthMap(authMap)
            runAuthUnlimited(
                license = license,
                authMap = authMap,
                onOk = { token ->
                    runCatching {
                        preferences?.token = token
                        preferences?.license = license
                        validateRuc(once, ruc, typeRuc, token)
                    }.onFailure {
                        feLog("f", "HKA validateRuc after auth crash: ${it::class.java.simpleName}: ${it.message}")
                        once.error("ERROR validateRuc", it.message ?: "Unknown error", null)
                    }
                },
                onFail = { message ->
                    feLog("e", "HKA validateRuc auth failed: $message")
                    once.error("ERROR authUnlimited auth: ", message, null)
                },
            )
        }.onFailure {
            feLog("f", "HKA authUnlimitedValidateRuc crash: ${it::class.java.simpleName}: ${it.message}")
            once.error("ERROR authUnlimited auth: ", it.message ?: "Unknown error", null)
        }
    }

    /**
     * The user/password variant of the RUC check: the token from authentication goes straight to
     * validateRuc.
     */
    private fun authValidateRuc(call: MethodCall, result: MethodChannel.Result, ruc: String, typeRuc: String) {
        val once = trackFeReply(result)
        runCatching {
            val authMap = call.argument<Map<String, Any?>>("auth")
            val auth = Authentication(
                authMap?.get("user") as? String,
                authMap?.get("password") as? String,
                authMap?.get("ruc") as? String,
                authMap?.get("typeRuc") as? String
            )
            val jsonAuth = Gson().toJson(auth)
            feLog("d", "authValidateRuc start userLen=${(authMap?.get("user") as? String)?.length ?: 0}")

            sdkContainer.authentication(jsonAuth, object : CallbackResult<String> {
                override fun onSuccess(data: String) {
                    runCatching { preferences?.token = data; validateRuc(once, ruc, typeRuc, data) }
                        .onFailure {
                            feLog("f", "HKA authValidateRuc onSuccess crash: ${it::class.java.simpleName}: ${it.message}")
                            once.error("ERROR authValidateRuc : ", it.message ?: "Unknown error", null)
                        }
                }

                override fun onException(throwable: Throwable) {
                    feLog("e", "authValidateRuc failed: ${throwable.message ?: "Unknown error"}")
                    once.error("ERROR authValidateRuc : ", throwable.message ?: "Unknown error", null)
                }
            })
        }.onFailure {
            feLog("f", "HKA authValidateRuc crash: ${it::class.java.simpleName}: ${it.message}")
            once.error("ERROR authValidateRuc : ", it.message ?: "Unknown error", null)
        }
    }

    /**
     * Needs a non-empty filesDir/certificate.p12 and a non-blank qr and passwordCertificate, and
     * sdkContainer must already be assigned. The p12 is copied to a cache file, qr and password
     * are saved in preferences, then saveCodeQR and saveCertificate run in sequence. onReady fires
     * only after both succeed; otherwise exactly one onError follows.
     */
    fun loadCertificate(
        context: Context,
        certificate: Map<String, Any?>?,
        onReady: () -> Unit = {},
        onError: (message: String) -> Unit = {},
    ) {
        val qr = certificate?.get("qr") as? String ?: ""
        val passwordCertificate = certificate?.get("passwordCertificate") as? String ?: ""
        val p12File = File(context.filesDir, "certificate.p12")
        feLogInternalAuth(
            "loadCertificate qrLen=${qr.length} pwdLen=${passwordCertificate.length} " +
                "p12Exists=${p12File.exists()} p12Len=${if (p12File.exists()) p12File.length() else -1}",
        )
        // A missing or zero-length p12 fails before any SDK call, with a message that names the
        // absent file.
        if (!p12File.exists() || p12File.length() == 0L) {
            val msg = "Certificado de seguridad no configurado (archivo p12 ausente)"
            feLog("e", msg)
            onError(msg)
            return
        }
        // The message gives only the lengths, so it tells an empty QR from an empty password
        // without showing either.
        if (qr.isBlank() || passwordCertificate.isBlank()) {
            val msg = "Certificado de seguridad no configurado (qrLen=${qr.length} pwdLen=${passwordCertificate.length})"
            feLog("e", msg)
            onError(msg)
            return
        }

        runCatching {
            // Reads the same file checked above and overwrites cacheDir/temp_file with its bytes;
            // the SDK receives that copy.
            val savedCertificate = context.openFileInput("certificate.p12").use { createFileFromInputStream(it) }
            // Written before the SDK calls, so shouldResetForQr compares against this QR on the
            // next emission even if saving fails.
            preferences?.codeSecurity = qr
            preferences?.passwordCertificate = passwordCertificate
            // The certificate is saved only from inside saveCodeQR's success callback, so the QR
            // is always stored with the SDK first.
            sdkContainer.saveCodeQR(qr, object : CallbackResult<String> {
                override fun onSuccess(data: String) {
                    runCatching {
                        sdkContainer.saveCertificate(
                            savedCertificate,
                            passwordCertificate,
                            object : CallbackResult<String> {
                                override fun onSuccess(data: String) {
                                    feLogInternalAuth("saveCertificate ok=$data")
                                    onReady()
                                }

                                override fun onException(throwable: Throwable) {
                                    feLog("e", "saveCertificate failed: ${throwable.message}")
                                    onError(throwable.message ?: "Error al guardar certificado")
                                }
                            }
                        )
                    }.onFailure {
                        feLog("f", "HKA saveCertificate call crash: ${it::class.java.simpleName}: ${it.message}")
                        onError(it.message ?: "Error al guardar certificado")
                    }
                }

                override fun onException(throwable: Throwable) {
                    val msg = throwable.message ?: "Error al guardar código QR"
                    feLog("e", "saveCodeQR failed: $msg")
                    onError(msg)
                }
            })
        }.onFailure {
            feLog("f", "HKA loadCertificate crash: ${it::class.java.simpleName}: ${it.message}")
            onError(it.message ?: "Error al cargar el certificado")
        }
    }

    private fun emitPending(once: SingleReply) {
        // Uses the token stored by the auth step; without one, an empty token is sent and the SDK
        // decides the outcome.
        val token = preferences?.token ?: ""
        runCatching {
            sdkContainer.emitDocumentsPending(token, object : CallbackResult<String> {
                override fun onSuccess(data: String) {
                    feLog("d", "emitPending ok")
                    once.success(data)
                }

                override fun onException(throwable: Throwable) {
                    val msg = throwable.message ?: "Unknown error"
                    feLog("e", "HKA emitPending fail: $msg")
                    once.error("ERROR EmitPending", msg, null)
                }
            })
        }.onFailure {
            feLog("f", "HKA emitPending crash: ${it::class.java.simpleName}: ${it.message}")
            once.error("ERROR EmitPending", it.message ?: "Unknown error", null)
        }
    }

    /**
     * Counts pending documents without loading a certificate or authenticating. An existing
     * container is reused rather than recreated.
     */
    private fun startGetDocumentPendingCount(call: MethodCall, result: MethodChannel.Result) {
        applyFeInternalLogsArg(call)
        val once = trackFeReply(result)
        runCatching {
            if (!::sdkContainer.isInitialized) {
                sdkContainer = SDKFactory.createInstance(this)
            }
            sdkContainer.getDocumentPendingCount("", object : CallbackResult<Int> {
                override fun onSuccess(data: Int) {
                    feLog("d", "getDocumentPendingCount=$data")
                    // Wrapped in a map under "count" so Dart reads a named field.
                    once.success(mapOf("count" to data))
                }

                override fun onException(throwable: Throwable) {
                    feLog("e", "HKA getDocumentPendingCount fail: ${throwable.message}")
                    once.error(
                        "ERROR getDocumentPendingCount",
                        throwable.message ?: "Unknown error",
                        null,
                    )
                }
            })
        }.onFailure {
            feLog("f", "HKA getDocumentPendingCount crash: ${it::class.java.simpleName}: ${it.message}")
            once.error("ERROR getDocumentPendingCount", it.message ?: "Unknown error", null)
        }
    }

    /** Reads fechaCaducidad from the license with ReadLicense (no SDK), off the UI thread. */
    private fun startGetFeLicenseExpiry(call: MethodCall, result: MethodChannel.Result) {
        applyFeInternalLogsArg(call)
        val once = trackFeReply(result)
        // The license is trimmed, and an empty one fails at once without starting a thread.
        val license = call.argument<String>("paFeLicense")?.trim().orEmpty()
        if (license.isEmpty()) {
            once.error("ERROR getFeLicenseExpiry", "no license", null)
            return
        }
        // The license is read on a worker thread and the reply is posted to the UI thread.
        Thread {
            val expiry =
                runCatching { feLicenseExpiry(license) }.getOrElse {
                    feLog("e", "HKA licenseExpiry read failed: ${it::class.java.simpleName}")
                    null
                }
            runOnUiThread {
                // Both a failed read and an empty expiry become the same "not available" error.
                if (expiry.isNullOrBlank()) {
                    once.error("ERROR getFeLicenseExpiry", "fechaCaducidad not available", null)
                } else {
                    once.success(mapOf("expiry" to expiry))
                }
            }
        }.start()
    }

    private fun feLicenseExpiry(license: String): String {
        // A cached expiry for the same license skips decoding it again.
        cachedFeLicenseExpiry?.let { (cachedLicense, expiry) ->
            if (cachedLicense == license) return expiry
        }
        val data = ReadLicense().GetReadLicenseAndroid(license)
        val expiry = data.fechaCaducidad?.trim().orEmpty()
        // Logged only when the expiry value changes.
        if (loggedFeLicenseExpiry != expiry) {
            loggedFeLicenseExpiry = expiry
            feLog("i", "HKA license fechaCaducidad raw='$expiry'")
        }
        if (expiry.isNotEmpty()) {
            cachedFeLicenseExpiry = license to expiry
        }
        return expiry
    }

    /** getFolios — requires an auth token. */
    private fun startGetFeFolios(call: MethodCall, result: MethodChannel.Result) {
        // The folios request only runs after the certificate is loaded and license auth succeeds;
        // once and token come from withFeAuditAuth.
        withFeAuditAuth(call, result, "getFeFolios") { once, token ->
            sdkContainer.getFolios(token, object : CallbackResult<String> {
                override fun onSuccess(data: String) {
                    // The reply is always a map; the SDK's text is parsed by parseHkaFoliosJson,
                    // which never throws.
                    once.success(parseHkaFoliosJson(data))
                }

                override fun onException(throwable: Throwable) {
                    val msg = throwable.message ?: "Unknown error"
                    feLog("e", "HKA getFeFolios fail: $msg")
                    once.error("ERROR getFeFolios", msg, null)
                }
            })
        }
    }

    /** Parse HKA folios JSON (camelCase common; accept legacy Spanish keys). */
    private fun parseHkaFoliosJson(raw: String): Map<String, Any> {
        // Defaults of "" and 0 are used when the reply is not a JSON object or cannot be parsed.
        // raw always carries the original text.
        val base =
            mapOf<String, Any>(
                "licenseDate" to "",
                "folioTotalCycle" to 0,
                "folioUsedCycle" to 0,
                "folioAvailableCycle" to 0,
                "folioTotals" to 0,
                "folioTotalsAvailable" to 0,
                "folioTotalsUsed" to 0,
                "raw" to raw,
            )
        val trimmed = raw.trim()
        // Anything not starting with "{" after trimming, for example "[]" or an error text,
        // returns the defaults together with raw.
        if (!trimmed.startsWith("{")) return base
        return try {
            val obj = JsonParser.parseString(trimmed).asJsonObject
            mapOf(
                "licenseDate" to parseHkaFoliosJsonText(obj, "licenseDate", "fechaLicencia"),
                "folioTotalCycle" to parseHkaFoliosJsonNum(obj, "folioTotalCycle", "foliosTotalesCiclo"),
                "folioUsedCycle" to parseHkaFoliosJsonNum(obj, "folioUsedCycle", "foliosUtilizadosCiclo"),
                "folioAvailableCycle" to
                    parseHkaFoliosJsonNum(obj, "folioAvailableCycle", "foliosDisponibleCiclo"),
                "folioTotals" to parseHkaFoliosJsonNum(obj, "folioTotals", "foliosTotales"),
                "folioTotalsAvailable" to
                    parseHkaFoliosJsonNum(
                        obj,
                        "folioTotalsAvailable",
                        "foliosTotalesDisponibles",
                    ),
                "folioTotalsUsed" to
                    parseHkaFoliosJsonNum(
                        obj,
                        "folioTotalsUsed",
                        "foliosTotalesUsados",
                        "foliosUtilizados",
                    ),
                "raw" to raw,
            )
        } catch (e: Exception) {
            base
        }
    }

    /**
     * The first key present with a non-null value wins, so the camelCase name takes precedence
     * over the Spanish ones; the result is "" when none is found.
     */
    private fun parseHkaFoliosJsonText(obj: JsonObject, vararg keys: String): String {
        for (k in keys) {
            if (obj.has(k) && !obj.get(k).isJsonNull) {
                return obj.get(k).asString
            }
        }
        return ""
    }

    /**
     * Numbers and numeric strings are converted. Example: "12" gives 12. A present string that is
     * not numeric returns 0 at once, without trying the later keys, while an object or array under
     * a key moves on to the next key.
     */
    private fun parseHkaFoliosJsonNum(obj: JsonObject, vararg keys: String): Int {
        for (k in keys) {
            if (obj.has(k) && !obj.get(k).isJsonNull) {
                val el = obj.get(k)
                if (el.isJsonPrimitive) {
                    val p = el.asJsonPrimitive
                    if (p.isNumber) return p.asInt
                    return p.asString.toIntOrNull() ?: 0
                }
            }
        }
        return 0
    }

    /** loadCertificate → authUnlimited → op. */
    private fun withFeAuditAuth(
        call: MethodCall,
        result: MethodChannel.Result,
        op: String,
        afterAuth: (once: SingleReply, token: String) -> Unit,
    ) {
        // Shared by audit-style operations. The order is fresh SDK and preferences, then
        // loadCertificate, runAuthUnlimited, token and license stored, and finally afterAuth.
        // Every error code is prefixed with op.
        applyFeInternalLogsArg(call)
        val once = trackFeReply(result)
        runCatching {
            sdkContainer = SDKFactory.createInstance(this)
            preferences = Preferences(this)
            val authMap = call.argument<Map<String, Any?>>("auth")
            val certMap = call.argument<Map<String, Any?>>("certificate")
            val license = licenseFromAuthMap(authMap)

            loadCertificate(
                context = context,
                certificate = certMap,
                onReady = {
                    runAuthUnlimited(
                        license = license,
                        authMap = authMap,
                        onOk = {
                            runCatching {
                                preferences?.token = it
                                preferences?.license = license
                                afterAuth(once, it)
                            }.onFailure { err ->
                                feLog("f", "HKA $op onOk crash: ${err::class.java.simpleName}: ${err.message}")
                                once.error("ERROR $op auth: ", err.message ?: "Unknown error", null)
                            }
                        },
                        onFail = { message ->
                            feLog("e", "HKA $op auth failed: $message")
                            once.error("ERROR $op auth: ", message, null)
                        },
                    )
                },
                onError = { message ->
                    feLog("e", "HKA $op cert load failed: $message")
                    once.error("ERROR $op cert: ", message, null)
                },
            )
        }.onFailure {
            feLog("f", "HKA $op crash: ${it::class.java.simpleName}: ${it.message}")
            once.error("ERROR $op", it.message ?: "Unknown error", null)
        }
    }

    private fun validateRuc(
        once: SingleReply,
        ruc: String,
        typeRuc: String,
        token: String
    ){
        // Only the token's length is logged.
        Log.d("validateRuc", "tokenLen=${token.length}")
        runCatching {
            sdkContainer.validateRuc(token, ruc, typeRuc, object : CallbackResult<String> {
                override fun onSuccess(data: String) {
                    once.success(data)
                }

                override fun onException(throwable: Throwable) {
                    val msg = throwable.message ?: "Unknown error"
                    feLog("e", "HKA validateRuc fail: $msg")
                    once.error("ERROR validateRuc", msg, null)
                }
            })
        }
            .onFailure {
                feLog("f", "HKA validateRuc crash: ${it::class.java.simpleName}: ${it.message}")
                once.error("ERROR validateRuc", it.message ?: "Unknown error", null)
            }
    }

    /**
     * Copies the stream to the single file cacheDir/temp_file and returns it. Both output variants
     * truncate any earlier content, so each call replaces the previous copy, and the caller closes
     * the input.
     */
    private fun createFileFromInputStream(inputStream: InputStream?): File {
        requireNotNull(inputStream) { "InputStream cannot be null" }

        val file = File(cacheDir, "temp_file")

        // java.nio.file.Files exists only from API 26 (O); older devices use File.outputStream.
        val outputStream = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Files.newOutputStream(file.toPath())
        } else {
            file.outputStream()
        }

        val buffer = ByteArray(4096)
        var bytesRead: Int
        while (inputStream.read(buffer).also { bytesRead = it } != -1) {
            outputStream.write(buffer, 0, bytesRead)
        }
        outputStream.flush()
        outputStream.close()

        return file
    }

    /**
     * Guarantees a MethodCall.Result is answered at most once.
     * FE callbacks can race with uncaught vendor exceptions; duplicates become harmless no-ops.
     */
    private inner class SingleReply(
        private val backend: MethodChannel.Result,
    ) : MethodChannel.Result {
        /**
         * The first of success, error or notImplemented to win this compareAndSet is forwarded,
         * from any thread; every later call is logged and dropped.
         */
        private val done = AtomicBoolean(false)

        /**
         * Lets replyChannelFailure skip an error when an SDK callback has already answered.
         */
        fun isAnswered(): Boolean = done.get()

        override fun success(data: Any?) {
            if (!done.compareAndSet(false, true)) {
                Log.w("SingleReply", "duplicate success ignored")
                return
            }
            // Removed from openFeReplies before the reply is sent, so failAllOpenFeReplies no
            // longer sees a reply that is already finished.
            clearPending()
            // Exceptions from the Flutter result are logged instead of thrown, so an SDK callback
            // that replies late cannot crash its thread.
            runCatching { backend.success(data) }.onFailure { Log.w(TAG, "SingleReply.success failed: ${it.message}") }
        }

        override fun error(code: String, message: String?, details: Any?) {
            if (!done.compareAndSet(false, true)) {
                Log.w("SingleReply", "duplicate error ignored: $code $message")
                return
            }
            clearPending()
            runCatching { backend.error(code, message, details) }.onFailure { Log.w(TAG, "SingleReply.error failed: ${it.message}") }
        }

        override fun notImplemented() {
            if (!done.compareAndSet(false, true)) {
                Log.w("SingleReply", "duplicate notImplemented ignored")
                return
            }
            clearPending()
            runCatching { backend.notImplemented() }.onFailure { Log.w(TAG, "SingleReply.notImplemented failed: ${it.message}") }
        }

        /**
         * The class is an inner class so it can reach the activity's openFeReplies set.
         */
        private fun clearPending() {
            openFeReplies.remove(this)
        }
    }
}
