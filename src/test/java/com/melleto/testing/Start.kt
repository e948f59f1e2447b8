/*
 * Replays a file of JSON lines against the launched activity, one action per line, so that a run
 * can be read by eye. Each line is dispatched on the first key it has, in a fixed order: channel,
 * listen, wait, keys, pickResult, secondaryDisplay. Any other line stops the run. toDart turns
 * JSON into the value types a Dart caller would send, and describe turns a Reply into one printed
 * line.
 */
package com.melleto.testing

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start for runs by hand: `mvn -q test -Dtest=Start -Dcalls=FILE`. Launches MainActivity from
 * the manifest, then plays the Flutter UI's part with the calls in FILE, one JSON object a line,
 * and prints what comes back. It asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    /**
     * serializeNulls makes null map values and null details print as null instead of being
     * dropped.
     */
    private val gson = GsonBuilder().serializeNulls().create()

    @Test
    fun run() {
        val path = System.getProperty("calls") ?: error("give the calls file: -Dcalls=FILE")
        val app = FlutterSide()
        // Lines are trimmed first, and blank lines and lines starting with # are skipped.
        for (line in File(path).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val o = JsonParser.parseString(line).asJsonObject
            when {
                o.has("channel") -> {
                    val channel = o["channel"].asString
                    val method = o["method"].asString
                    val args = o["args"]?.let { toDart(it) }
                    val print = { r: Reply -> println("$channel $method ${describe(r)}") }
                    // With nowait, the reply prints whenever a later wait or call happens to drive
                    // the looper.
                    if (o["nowait"]?.asBoolean == true) {
                        app.send(channel, method, args, print)
                    } else {
                        // Without timeoutMs, a blocking call waits up to 30 seconds.
                        val timeoutMs = o["timeoutMs"]?.asLong ?: 30_000
                        print(app.call(channel, method, args, timeoutMs))
                    }
                }
                o.has("listen") -> {
                    val channel = o["listen"].asString
                    app.listen(channel).apply {
                        onEvent = { println("event $channel ${gson.toJson(it)}") }
                        onError = { println("event $channel ${describe(it)}") }
                    }
                }
                o.has("wait") -> app.idleFor(o["wait"].asLong)
                o.has("keys") -> app.typeKeys(o["keys"].asString)
                o.has("pickResult") -> {
                    val shadow = shadowOf(app.activity)
                    // Answers the next activity started for a result, and fails if none is
                    // pending.
                    val started = shadow.nextStartedActivityForResult ?: error("no picker is open")
                    val uri = o["pickResult"].takeUnless { it.isJsonNull }?.asString
                    val data = uri?.let { Intent().setData(Uri.parse(it)) }
                    // A JSON null cancels the picker; a string returns RESULT_OK with that URI as
                    // data.
                    shadow.receiveResult(started.intent, if (uri == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
                    // A single short looper pass delivers the result to the activity.
                    app.idleFor(0)
                }
                o.has("secondaryDisplay") -> app.addSecondaryDisplay()
                else -> error("unknown line: $line")
            }
        }
    }

    /**
     * Prints one text line per reply; timeout means FlutterSide.call gave up waiting.
     */
    private fun describe(r: Reply): String = when (r.kind) {
        "success" -> "success ${gson.toJson(r.value)}"
        "error" -> "error ${r.code} ${r.message} ${gson.toJson(r.details)}"
        "timeout" -> "timeout (no reply)"
        else -> r.kind
    }

    /**
     * JSON as Dart sends it: whole numbers as Int (Long when large), others as Double, and
     * {"Uint8List":[...]} as a byte array.
     */
    private fun toDart(e: JsonElement): Any? = when {
        e.isJsonNull -> null
        // {"Uint8List":[1,2]} becomes a two-byte array. This check comes before the generic object
        // case, which would otherwise turn it into a map.
        e.isJsonObject && e.asJsonObject.has("Uint8List") -> e.asJsonObject["Uint8List"].asJsonArray.map { it.asByte }.toByteArray()
        e.isJsonObject -> e.asJsonObject.entrySet().associate { it.key to toDart(it.value) }
        e.isJsonArray -> e.asJsonArray.map { toDart(it) }
        e.asJsonPrimitive.isBoolean -> e.asBoolean
        e.asJsonPrimitive.isString -> e.asString
        // A number with a point or an exponent becomes a Double, for example 2.5 or 1e3. Otherwise
        // it is read as a Long and narrowed to Int when it fits, so 7 becomes an Int and
        // 5000000000 stays a Long.
        e.asString.any { it == '.' || it == 'e' || it == 'E' } -> e.asDouble
        else -> e.asLong.let { if (it in Int.MIN_VALUE..Int.MAX_VALUE) it.toInt() else it }
    }
}
