package com.melleto.main.handlers

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.melleto.poslinklib.PosLinkLib
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One <poslinklib> call: builds the PosLinkLib from the call's arguments, runs the operation and
 * answers the Flutter result once.
 */
abstract class BaseHandler(
    protected val context: Context,
    protected val call: MethodCall,
    private val result: MethodChannel.Result,
) {
    companion object {
        var APP_VERSION_NAME: String = ""
    }

    private val answered = AtomicBoolean(false)

    /** The PosLinkLib for this call: path = context.filesDir, "address" arg ("host:port"; PosLinkLib's default when absent), "timeout" arg in ms when given. */
    protected fun posLinkLib(): PosLinkLib {
        val path = context.filesDir.path
        val address = call.argument<String>("address")
        val timeout = call.argument<Number>("timeout")
        return if (timeout != null) {
            PosLinkLib(context, path, address, timeout.toLong())
        } else {
            PosLinkLib(context, path, address)
        }
    }

    abstract fun run()

    /** Answer the Flutter result once, on the main thread. */
    protected fun answerSuccess(data: Any?) {
        answerOnce { result.success(data) }
    }

    protected fun answerError(code: String, message: String?, details: Any? = null) {
        answerOnce { result.error(code, message, details) }
    }

    private fun answerOnce(reply: () -> Unit) {
        if (!answered.compareAndSet(false, true)) return
        if (Looper.myLooper() == Looper.getMainLooper()) {
            reply()
        } else {
            Handler(Looper.getMainLooper()).post(reply)
        }
    }
}
