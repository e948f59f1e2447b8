package com.melleto.magteklib

import android.util.Log

/** Rules for comparing reader addresses and names and for finding a Bluetooth MAC in them. */
object MagTekAddress {
    private const val TAG = "MagTekAddress"
    private val separators = Regex("[\\s:-]")
    private val mac = Regex("(?<![0-9A-Fa-f])(?:[0-9A-Fa-f]{2}[:-]){5}[0-9A-Fa-f]{2}(?![0-9A-Fa-f])")

    fun logDiscovered(label: String, addresses: List<String?>) {
        Log.i(TAG, "$label discovered=${addresses.size} $addresses")
    }

    /**
     * True when both name the same reader: case, spaces and ':'/'-' separators are ignored; null
     * or an empty value matches nothing.
     */
    fun matches(a: String?, b: String?): Boolean {
        val ka = a?.let { key(it) }
        return !ka.isNullOrEmpty() && ka == b?.let { key(it) }
    }

    /** The MAC written in the text (':' or '-' separated), as AA:BB:CC:DD:EE:FF, or null. */
    fun extractMac(address: String): String? =
        mac.find(address)?.value?.replace('-', ':')?.uppercase()

    /** The trimmed, upper-case form of an address or name. */
    fun normalize(address: String): String = address.trim().uppercase()

    private fun key(value: String): String = value.replace(separators, "").uppercase()
}
