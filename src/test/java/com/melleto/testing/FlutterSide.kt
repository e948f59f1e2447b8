package com.melleto.testing

import android.hardware.display.DisplayManager
import android.os.Looper
import android.view.Display
import android.view.KeyCharacterMap
import com.melleto.main.MainActivity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDisplayManager

/** A reply as Dart sees it: kind is success, error, notImplemented or timeout. */
data class Reply(val kind: String, val value: Any? = null, val code: String? = null, val message: String? = null, val details: Any? = null)

/** What an event channel delivered to its listener. */
class EventLog : EventChannel.EventSink {
    val events = CopyOnWriteArrayList<Any?>()
    val errors = CopyOnWriteArrayList<Reply>()
    var onEvent: (Any?) -> Unit = {}
    var onError: (Reply) -> Unit = {}
    override fun success(event: Any?) { events += event; onEvent(event) }
    override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {
        Reply("error", null, errorCode, errorMessage, errorDetails).also { errors += it; onError(it) }
    }
    override fun endOfStream() {}
}

/** Launches MainActivity from the manifest and plays the Flutter UI's part on its channels. */
class FlutterSide {
    val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()
    val messenger: BinaryMessenger get() = activity.flutterEngine!!.dartExecutor.binaryMessenger

    /** Sends a call and goes on at once; onReply runs when the answer comes. */
    fun send(channel: String, method: String, args: Any? = null, onReply: (Reply) -> Unit) {
        messenger.invokeMethod(channel, method, args, object : MethodChannel.Result {
            override fun success(result: Any?) = onReply(Reply("success", result))
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                onReply(Reply("error", null, errorCode, errorMessage, errorDetails))
            override fun notImplemented() = onReply(Reply("notImplemented"))
        })
    }

    /** Calls a method and idles the main looper until the reply comes, or answers timeout. */
    fun call(channel: String, method: String, args: Any? = null, timeoutMs: Long = 15_000): Reply {
        var reply: Reply? = null
        send(channel, method, args) { reply = it }
        waitUntil(timeoutMs) { reply != null }
        return reply ?: Reply("timeout")
    }

    fun listen(channel: String): EventLog = EventLog().also { messenger.listen(channel, null, it) }

    /** Idles the main looper in small steps, moving its clock along with real time. */
    fun waitUntil(timeoutMs: Long, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        var last = System.currentTimeMillis()
        while (true) {
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(maxOf(1, now - last)))
            last = now
            if (done()) return true
            if (now >= end) return false
            Thread.sleep(10)
        }
    }

    fun idleFor(ms: Long) {
        waitUntil(ms) { false }
    }

    /** Sends the text's key events to the activity, as a keyboard-wedge scanner types them. */
    fun typeKeys(text: String) {
        val events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())
        events.forEach { activity.dispatchKeyEvent(it) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Adds a second display that can show a presentation. */
    fun addSecondaryDisplay(): Int = ShadowDisplayManager.addDisplay("w480dp-h800dp", Display.TYPE_EXTERNAL).also {
        shadowOf(activity.getSystemService(DisplayManager::class.java)!!.getDisplay(it)).setFlags(Display.FLAG_PRESENTATION)
    }
}
