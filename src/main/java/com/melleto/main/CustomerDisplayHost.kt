/*
 * Dart reaches this host through the handler that register installs: "isAvailable" reports whether
 * a presentation display exists, "show" writes the given lines to it, and "hide" dismisses what is
 * shown. The presentation and its TextView are held together, are created together in show and are
 * cleared together in hide. dispose hides first, then detaches the handler.
 */
package com.melleto.main

import android.app.Activity
import android.app.Presentation
import android.content.Context
import android.hardware.display.DisplayManager
import android.view.Display
import android.view.Gravity
import android.widget.TextView
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * Serves "melleto/customer_display": shows lines to the customer in a Presentation on a second
 * (presentation) display.
 */
class CustomerDisplayHost(private val activity: Activity) {
    private var channel: MethodChannel? = null
    private var presentation: Presentation? = null
    private var textView: TextView? = null

    fun register(flutterEngine: FlutterEngine) {
        channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "melleto/customer_display").also {
            it.setMethodCallHandler { call, result ->
                when (call.method) {
                    "isAvailable" -> result.success(presentationDisplay() != null)
                    "show" -> result.success(show(call.argument<List<String>>("lines") ?: emptyList()))
                    "hide" -> {
                        hide()
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            }
        }
    }

    /**
     * Takes the first presentation-category display other than the built-in screen, or null when
     * there is none.
     */
    private fun presentationDisplay(): Display? {
        val displayManager = activity.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        return displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
            .firstOrNull { it.displayId != Display.DEFAULT_DISPLAY }
    }

    /** False when no presentation display is there; an open presentation on it is reused. */
    private fun show(lines: List<String>): Boolean {
        val display = presentationDisplay() ?: return false
        // A new presentation is built when none is open (null never equals an id) or when the
        // first presentation display has changed, for example from display 2 to display 3.
        if (presentation?.display?.displayId != display.displayId) {
            hide()
            presentation = Presentation(activity, display).apply {
                textView = TextView(context).apply {
                    gravity = Gravity.CENTER
                    textSize = 32f
                }
                // textView was assigned just above, so the assertion holds here.
                setContentView(textView!!)
            }
        }
        // The lines ["Total", "5.00"] show as two centred lines; an empty list shows blank text.
        textView?.text = lines.joinToString("\n")
        presentation?.show()
        return true
    }

    private fun hide() {
        presentation?.dismiss()
        // Clearing both fields stops show from reusing a dismissed presentation.
        presentation = null
        textView = null
    }

    fun dispose() {
        hide()
        // Once the handler is removed, calls from Dart no longer reach this host.
        channel?.setMethodCallHandler(null)
        channel = null
    }
}
