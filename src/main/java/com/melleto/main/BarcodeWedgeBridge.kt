package com.melleto.main

import android.app.Activity
import android.view.KeyEvent
import io.flutter.plugin.common.EventChannel

/**
 * Turns a keyboard-wedge scanner's keystrokes into barcodes on "melleto/barcode_wedge": while Dart
 * listens, printable key-downs are collected and consumed (with their key-ups), and Enter sends the
 * collected text as one String.
 */
class BarcodeWedgeBridge(private val activity: Activity) : EventChannel.StreamHandler {
    private var sink: EventChannel.EventSink? = null
    private val collected = StringBuilder()
    /** Key codes whose key-down was consumed, so their key-up is consumed too. */
    private val consumedDowns = mutableSetOf<Int>()

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        sink = events
    }

    override fun onCancel(arguments: Any?) {
        sink = null
        collected.setLength(0)
    }

    /** True when the event belongs to a scan and must not reach the focused view. */
    fun handleKeyEvent(event: KeyEvent): Boolean {
        val events = sink ?: return false
        if (event.action == KeyEvent.ACTION_UP) return consumedDowns.remove(event.keyCode)
        if (event.action != KeyEvent.ACTION_DOWN) return false
        if (event.keyCode == KeyEvent.KEYCODE_ENTER || event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            if (collected.isEmpty()) return false
            val code = collected.toString()
            collected.setLength(0)
            activity.runOnUiThread { events.success(code) }
        } else {
            val c = event.unicodeChar
            if (c == 0 || Character.isISOControl(c)) return false
            collected.appendCodePoint(c)
        }
        consumedDowns += event.keyCode
        return true
    }

    fun dispose() {
        sink = null
        collected.setLength(0)
        consumedDowns.clear()
    }
}
