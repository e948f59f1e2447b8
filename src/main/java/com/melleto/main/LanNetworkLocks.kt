/*
 * acquire creates each lock once and reuses it on later calls, while release frees whichever locks
 * are still held and drops them, so the next acquire creates new ones.
 */
package com.melleto.main

import android.content.Context
import android.net.wifi.WifiManager

/**
 * Keeps the terminal reachable on the LAN while the activity lives: a high-performance Wi-Fi lock
 * and a multicast lock, neither reference-counted.
 */
class LanNetworkLocks(context: Context) {
    private val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private var wifiLock: WifiManager.WifiLock? = null
    private var multicastLock: WifiManager.MulticastLock? = null

    @Suppress("DEPRECATION")
    fun acquire() {
        val wifi = wifiLock ?: wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "melleto:lan")
        // Without reference counting, repeated acquire calls are undone by a single release.
        wifi.setReferenceCounted(false)
        wifi.acquire()
        wifiLock = wifi
        val multicast = multicastLock ?: wifiManager.createMulticastLock("melleto:lan")
        multicast.setReferenceCounted(false)
        multicast.acquire()
        multicastLock = multicast
    }

    fun release() {
        // The isHeld check skips locks that are not currently held.
        wifiLock?.let { if (it.isHeld) it.release() }
        wifiLock = null
        multicastLock?.let { if (it.isHeld) it.release() }
        multicastLock = null
    }
}
