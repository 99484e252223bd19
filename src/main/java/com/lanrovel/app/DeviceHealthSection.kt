package com.lanrovel.app

/**
 * The parts a support report can include, one per part of DeviceHealthSnapshot. Constant names
 * are stored in saved drafts (SupportReportDraftCodec), so renaming one makes older drafts
 * undecodable. label is display text only.
 */
enum class DeviceHealthSection(val label: String) {
    /** appVersion. */
    APP("应用版本"),

    /** manufacturer, model, androidVersion, apiLevel. */
    DEVICE("设备与系统"),

    /** displayWidthPx, displayHeightPx, densityDpi. */
    DISPLAY("屏幕"),

    /** memoryClassMiB, lowRamDevice, maxHeapMiB, usedHeapMiB. */
    MEMORY("内存"),

    /** effectsPreference, effectsReduced. */
    VISUAL_EFFECTS("视觉效果"),

    /** serverConnected. */
    SERVER("服务器连接"),

    /** localNetworkTransport and lastDirectScan, rendered by LanScanReportPrivacy. */
    LOCAL_NETWORK("本地网络与最近扫描"),
}
