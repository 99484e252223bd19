/*
 * Builds the Chinese confirmation text shown before clearing scan history.
 */
package com.lanrovel.app

internal object DirectScanHistoryClearPolicy {
    fun confirmationMessage(runCount: Int): String {
        // Clamps the displayed count to 0..10, so 25 shows as 10 and -3 shows as 0.
        val normalizedCount = runCount.coerceIn(0, 10)
        return "将永久清除 $normalizedCount 条本机加密扫描历史（含协议过程事件）。设备收藏、房间和授权不会更改。"
    }
}
