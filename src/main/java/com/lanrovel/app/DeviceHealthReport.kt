package com.lanrovel.app

import org.json.JSONObject

/**
 * Renders the chosen sections of a device-health snapshot as the support report, in text or
 * JSON. The local-network part goes through LanScanReportPrivacy, so no address, MAC or URL
 * from a scan summary leaves the phone.
 */
internal object DeviceHealthReport {
    fun render(snapshot: DeviceHealthSnapshot, sections: Set<DeviceHealthSection>, format: SupportReportFormat): String {
        // Enum order keeps the report's layout stable whatever order the sections were picked in.
        val facts = DeviceHealthSection.entries.filter { it in sections }.associateWith { facts(snapshot, it) }
        return when (format) {
            SupportReportFormat.TEXT -> buildString {
                append("Gather Home 设备健康报告")
                facts.forEach { (section, values) ->
                    append("\n\n【${section.label}】")
                    values.forEach { (name, value) -> append("\n$name：$value") }
                }
            }
            SupportReportFormat.JSON -> JSONObject().apply {
                facts.forEach { (section, values) -> put(section.name, JSONObject(values.toMap())) }
            }.toString(2)
        }
    }

    private fun facts(snapshot: DeviceHealthSnapshot, section: DeviceHealthSection): List<Pair<String, Any>> = when (section) {
        DeviceHealthSection.APP -> listOf("版本" to snapshot.appVersion)
        DeviceHealthSection.DEVICE -> listOf(
            "制造商" to snapshot.manufacturer,
            "型号" to snapshot.model,
            "Android" to snapshot.androidVersion,
            "API" to snapshot.apiLevel,
        )
        DeviceHealthSection.DISPLAY -> listOf(
            "分辨率" to "${snapshot.displayWidthPx}×${snapshot.displayHeightPx}",
            "密度" to "${snapshot.densityDpi} dpi",
        )
        DeviceHealthSection.MEMORY -> listOf(
            "内存等级" to "${snapshot.memoryClassMiB} MiB",
            "低内存设备" to if (snapshot.lowRamDevice) "是" else "否",
            "最大堆" to "${snapshot.maxHeapMiB} MiB",
            "已用堆" to "${snapshot.usedHeapMiB} MiB",
        )
        DeviceHealthSection.VISUAL_EFFECTS -> listOf(
            "偏好" to snapshot.effectsPreference.label,
            "已简化" to if (snapshot.effectsReduced) "是" else "否",
        )
        DeviceHealthSection.SERVER -> listOf("已连接并配对" to if (snapshot.serverConnected) "是" else "否")
        DeviceHealthSection.LOCAL_NETWORK -> listOf(
            "本地网络" to LanScanReportPrivacy.render(snapshot.localNetworkTransport, snapshot.lastDirectScan),
        )
    }
}
