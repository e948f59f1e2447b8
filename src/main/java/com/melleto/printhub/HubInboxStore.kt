/*
 * Stores incoming print and KDS jobs as files under the app's files directory, and keeps a map
 * from idempotency key to job number and status that is mirrored to idempotency.json. Each job
 * gets a random UUID id, a JSON meta file named after it and, for print jobs only, a .bin payload.
 * Writers record the key as pending and return a numeric idUnique. A consumer walks listPending,
 * reads each job with readMeta and readBin, then removes it with deleteItem. Map writes to disk
 * run on one background thread through AtomicFile, and entries expire 30 minutes after their last
 * change.
 */
package com.melleto.printhub

import android.content.Context
import android.util.AtomicFile
import android.util.Log
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Disk-backed inbox for print and KDS jobs, with a persisted idempotency-key cache.
 */
class HubInboxStore(context: Context) {
    /**
     * One job as listPending reads it back; binPath is null when the meta has no binFile entry,
     * which is the case for KDS jobs.
     */
    data class InboxItem(
        val id: String,
        val kind: String,
        val idempotencyKey: String,
        val metaPath: String,
        val binPath: String?,
        val createdAtMs: Long
    )

    /**
     * atMs is the time of the last rememberIdempotency or setStatus call, and prune measures
     * expiry from it.
     */
    data class IdemEntry(
        val idUnique: Long,
        val status: String,
        val atMs: Long
    )

    private val root = File(context.filesDir, "print_hub_inbox").apply { mkdirs() }
    private val idemFile = File(root, "idempotency.json")
    private val idemAtomic = AtomicFile(idemFile)
    private val idemLock = Any()
    /**
     * One thread plus the writePending flag keeps at most one disk write queued; the flag is
     * cleared before writing, so a change made during a write schedules another.
     */
    private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private val writePending = AtomicBoolean(false)
    private val idemMap = ConcurrentHashMap<String, IdemEntry>()
    /**
     * Guards creation and deletion of job files; idemLock separately guards the AtomicFile.
     */
    private val lock = Any()

    companion object {
        private const val TAG = "HubInboxStore"
        // 30 * 60 * 1000 = 1,800,000 ms.
        private const val IDEM_TTL_MS = 30 * 60 * 1000L
    }

    init {
        // Fills the map from disk before any caller can look up a key.
        loadIdempotency()
    }

    fun rememberIdempotency(key: String, idUnique: Long, status: String = "pending") {
        // Blank keys are never recorded, so they never deduplicate.
        if (key.isBlank()) return
        idemMap[key] = IdemEntry(idUnique, status, System.currentTimeMillis())
        persistIdempotency()
    }

    fun lookupIdempotency(key: String): IdemEntry? {
        // Pruning first means an expired key returns null here.
        prune()
        return idemMap[key]
    }

    fun setStatus(key: String, status: String) {
        // Unknown or expired keys are ignored; a known key gets a fresh atMs, which restarts its
        // 30-minute life.
        val e = idemMap[key] ?: return
        idemMap[key] = e.copy(status = status, atMs = System.currentTimeMillis())
        persistIdempotency()
    }

    /** Removes the key if its status is failed or cancelled. */
    fun forgetIfFailed(key: String): Boolean {
        val e = idemMap[key] ?: return false
        // The status check ignores case; after removal, lookupIdempotency returns null for this
        // key.
        val s = e.status.lowercase()
        if (s == "failed" || s == "cancelled") {
            idemMap.remove(key)
            persistIdempotency()
            return true
        }
        return false
    }

    fun writePrintJob(
        idempotencyKey: String,
        printerName: String,
        bytes: ByteArray,
        headers: Map<String, String>
    ): Long {
        val id = UUID.randomUUID().toString()
        // Milliseconds times 1000 plus the low 10 bits of the UUID hash (0 to 1023); at 2,000 ms
        // with low bits 5 this gives 2,000,005.
        val idUnique = System.currentTimeMillis() * 1000L + (id.hashCode().toLong() and 0x3FFL)
        val meta = JSONObject().apply {
            put("id", id)
            put("kind", "print")
            put("idempotencyKey", idempotencyKey)
            put("idUnique", idUnique)
            put("printerName", printerName)
            put("createdAtMs", System.currentTimeMillis())
            // A missing header is stored as JSON null rather than omitted.
            put("document", headers["x-document"]?.toString() ?: JSONObject.NULL)
            put("typeDocument", headers["x-type-document"]?.toString() ?: JSONObject.NULL)
            put("traceRef", headers["x-trace-ref"]?.toString() ?: JSONObject.NULL)
            put("originTerminalId", headers["x-origin-terminal-id"]?.toString() ?: JSONObject.NULL)
            put("originTerminalName", headers["x-origin-terminal-name"]?.toString() ?: JSONObject.NULL)
            put("binFile", "$id.bin")
        }
        val metaFile = File(root, "$id.json")
        val binFile = File(root, "$id.bin")
        synchronized(lock) {
            // The payload is written before the meta file, so listPending, which scans only .json
            // files, finds a print job's meta only after its bin file has been written.
            binFile.writeBytes(bytes)
            metaFile.writeText(meta.toString())
            // Print jobs are recorded under the raw key, while KDS jobs use a kds: prefix.
            rememberIdempotency(idempotencyKey, idUnique, "pending")
        }
        Log.i(TAG, "inbox print id=$id bytes=${bytes.size} printer=$printerName")
        return idUnique
    }

    fun writeKdsJob(idempotencyKey: String, bodyJson: String): Long {
        val id = UUID.randomUUID().toString()
        val idUnique = System.currentTimeMillis() * 1000L + (id.hashCode().toLong() and 0x3FFL)
        // The prefix keeps the same key used for a print job and a KDS job from colliding; a blank
        // key yields no entry at all.
        val dedupKey = if (idempotencyKey.isNotBlank()) "kds:$idempotencyKey" else ""
        val meta = JSONObject().apply {
            put("id", id)
            put("kind", "kds")
            put("idempotencyKey", idempotencyKey)
            put("idUnique", idUnique)
            put("createdAtMs", System.currentTimeMillis())
            put("body", bodyJson)
        }
        val metaFile = File(root, "$id.json")
        synchronized(lock) {
            metaFile.writeText(meta.toString())
            if (dedupKey.isNotBlank()) {
                rememberIdempotency(dedupKey, idUnique, "pending")
            }
        }
        Log.i(TAG, "inbox kds id=$id key=$idempotencyKey")
        return idUnique
    }

    fun listPending(): List<InboxItem> {
        val out = mutableListOf<InboxItem>()
        // Excludes the idempotency cache file; a null result, such as from an unreadable
        // directory, gives an empty list.
        val files = root.listFiles { f ->
            f.isFile && f.name.endsWith(".json") && f.name != "idempotency.json"
        } ?: return emptyList()
        // Oldest modified first.
        for (f in files.sortedBy { it.lastModified() }) {
            try {
                val meta = JSONObject(f.readText())
                val kind = meta.optString("kind")
                val id = meta.optString("id")
                // Only print metas carry binFile, so KDS items end up with a null binPath.
                val binName = meta.optString("binFile", "")
                out.add(
                    InboxItem(
                        id = id,
                        kind = kind,
                        idempotencyKey = meta.optString("idempotencyKey"),
                        metaPath = f.absolutePath,
                        binPath = if (binName.isNotBlank()) File(root, binName).absolutePath else null,
                        createdAtMs = meta.optLong("createdAtMs")
                    )
                )
            } catch (e: Exception) {
                // A corrupt file is logged and skipped on every call; it is not deleted here.
                Log.w(TAG, "skip corrupt inbox ${f.name}: $e")
            }
        }
        return out
    }

    fun readMeta(metaPath: String): JSONObject? {
        // Missing or malformed files give null instead of throwing.
        return try {
            JSONObject(File(metaPath).readText())
        } catch (_: Exception) {
            null
        }
    }

    fun readBin(binPath: String?): ByteArray? {
        if (binPath.isNullOrBlank()) return null
        return try { File(binPath).readBytes() } catch (_: Exception) { null }
    }

    fun deleteItem(id: String) {
        synchronized(lock) {
            // Deleting a .bin that does not exist, as for KDS jobs, simply returns false.
            File(root, "$id.json").delete()
            File(root, "$id.bin").delete()
        }
    }

    private fun prune() {
        // Entries whose last change is older than 30 minutes are dropped, and setStatus moves atMs
        // forward.
        val cutoff = System.currentTimeMillis() - IDEM_TTL_MS
        val it = idemMap.entries.iterator()
        var changed = false
        while (it.hasNext()) {
            val e = it.next()
            if (e.value.atMs < cutoff) {
                it.remove()
                changed = true
            }
        }
        // Writes to disk only when something was removed; writeIdempotencyNow also calls prune, so
        // it can queue at most one further write.
        if (changed) persistIdempotency()
    }

    private fun loadIdempotency() {
        try {
            // A missing file means an empty cache and no log message.
            val raw = try {
                String(idemAtomic.readFully(), Charsets.UTF_8)
            } catch (_: FileNotFoundException) {
                return
            }
            if (raw.isNotBlank()) {
                val o = JSONObject(raw)
                val keys = o.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    // A parse failure midway is caught below, and any entries loaded before it
                    // stay in the map.
                    val row = o.getJSONObject(k)
                    idemMap[k] = IdemEntry(
                        idUnique = row.optLong("idUnique"),
                        status = row.optString("status", "pending"),
                        atMs = row.optLong("atMs")
                    )
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "load idempotency failed: $e")
        }
    }

    private fun persistIdempotency() {
        // If a write is already queued, this returns at once, because that write will serialize
        // the map as it stands when it runs.
        if (!writePending.compareAndSet(false, true)) return
        ioExecutor.execute {
            writePending.set(false)
            writeIdempotencyNow()
        }
    }

    private fun writeIdempotencyNow() {
        try {
            prune()
            val o = JSONObject()
            // The whole map is rewritten on every write, not only the changed key.
            idemMap.forEach { (k, v) ->
                o.put(
                    k,
                    JSONObject().apply {
                        put("idUnique", v.idUnique)
                        put("status", v.status)
                        put("atMs", v.atMs)
                    }
                )
            }
            synchronized(idemLock) {
                var out: FileOutputStream? = null
                try {
                    out = idemAtomic.startWrite()
                    out.write(o.toString().toByteArray(Charsets.UTF_8))
                    idemAtomic.finishWrite(out)
                } catch (e: Exception) {
                    // failWrite discards the partial file, so the previous idempotency.json stays
                    // intact.
                    if (out != null) idemAtomic.failWrite(out)
                    throw e
                }
            }
        } catch (e: Exception) {
            // Failures are only logged; the in-memory map keeps the entries, and the next change
            // tries the write again.
            Log.w(TAG, "persist idempotency failed: $e")
        }
    }
}
