/*
 * Bridges Dart calls on one method channel to a HubInboxStore, turning arguments into store calls
 * and store results into values the codec can carry. register picks or builds the store, then
 * installs a handler that dispatches by method name. Store methods with nothing to return answer
 * null after the call, and unknown names answer notImplemented. The store is shared by every
 * engine registered with the same Context object.
 */
package com.melleto.printhub

import android.content.Context
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject

/**
 * Serves "melleto/print_hub" over one HubInboxStore: one method per public store method, arguments
 * by parameter name, answers as plain maps and lists.
 */
object HubPrintBridge {
    /**
     * The store and the Context it was built for change together, under the object's lock in
     * register.
     */
    private var store: HubInboxStore? = null
    private var storeContext: Context? = null

    /**
     * The store is kept for the application context, so a recreated activity does not open a
     * second store (and writer thread) on the same inbox.
     */
    @Synchronized
    fun register(flutterEngine: FlutterEngine, context: Context) {
        // This is an identity comparison: only the very same Context object reuses the store, and
        // any other Context builds a fresh one and drops the old reference.
        if (storeContext !== context) {
            store = HubInboxStore(context)
            storeContext = context
        }
        // The handler captures this local copy, so it keeps serving this store even if a later
        // register replaces the field.
        val store = store!!
        // Setting a handler replaces any earlier one for this channel name on this engine's
        // messenger. A missing required argument makes !! throw inside the handler.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "melleto/print_hub").setMethodCallHandler { call, result ->
            when (call.method) {
                "writePrintJob" -> result.success(
                    store.writePrintJob(
                        call.argument("idempotencyKey")!!,
                        call.argument("printerName")!!,
                        call.argument("bytes")!!,
                        call.argument("headers") ?: emptyMap()
                    )
                )
                "writeKdsJob" -> result.success(store.writeKdsJob(call.argument("idempotencyKey")!!, call.argument("bodyJson")!!))
                "listPending" -> result.success(
                    store.listPending().map {
                        // Each pending item becomes a plain map, because the channel codec carries
                        // maps, lists and primitives but not store objects.
                        mapOf(
                            "id" to it.id,
                            "kind" to it.kind,
                            "idempotencyKey" to it.idempotencyKey,
                            "metaPath" to it.metaPath,
                            "binPath" to it.binPath,
                            "createdAtMs" to it.createdAtMs
                        )
                    }
                )
                "readMeta" -> result.success(store.readMeta(call.argument("metaPath")!!)?.let { meta ->
                    meta.keys().asSequence().associateWith { k -> meta.get(k).takeUnless { it == JSONObject.NULL } }
                })
                "readBin" -> result.success(store.readBin(call.argument("binPath")))
                "deleteItem" -> {
                    // There is no value to return, so success(null) tells Dart that the delete
                    // ran.
                    store.deleteItem(call.argument("id")!!)
                    result.success(null)
                }
                "rememberIdempotency" -> {
                    // idUnique may arrive as Int or Long depending on its size, so it is read as
                    // Number and widened. A missing status falls back to pending.
                    store.rememberIdempotency(
                        call.argument("key")!!,
                        call.argument<Number>("idUnique")!!.toLong(),
                        call.argument("status") ?: "pending"
                    )
                    result.success(null)
                }
                "lookupIdempotency" -> result.success(store.lookupIdempotency(call.argument("key")!!)?.let {
                    // An unknown key answers null, not an empty map.
                    mapOf("idUnique" to it.idUnique, "status" to it.status, "atMs" to it.atMs)
                })
                "setStatus" -> {
                    // Unlike rememberIdempotency, status has no default here, so both arguments
                    // are required.
                    store.setStatus(call.argument("key")!!, call.argument("status")!!)
                    result.success(null)
                }
                "forgetIfFailed" -> result.success(store.forgetIfFailed(call.argument("key")!!))
                else -> result.notImplemented()
            }
        }
    }
}
