/*
 * Holds one immutable set of app, device, display, memory, visual-effects and connection readings,
 * with memory and heap figures given in MiB.
 */
package com.lanrovel.app

/**
 * The transport defaults to DISCONNECTED and lastDirectScan to null, so callers can leave both out
 * when there is no link or scan.
 */
internal data class DeviceHealthSnapshot(
    val appVersion: String,
    val manufacturer: String,
    val model: String,
    val androidVersion: String,
    val apiLevel: Int,
    val displayWidthPx: Int,
    val displayHeightPx: Int,
    val densityDpi: Int,
    val memoryClassMiB: Int,
    val lowRamDevice: Boolean,
    val maxHeapMiB: Int,
    val usedHeapMiB: Int,
    val effectsPreference: VisualEffectsPreference,
    val effectsReduced: Boolean,
    val serverConnected: Boolean,
    val localNetworkTransport: LocalNetworkTransport = LocalNetworkTransport.DISCONNECTED,
    val lastDirectScan: DirectScanRun? = null,
)
