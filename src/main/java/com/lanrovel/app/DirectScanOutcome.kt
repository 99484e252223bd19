/*
 * Lists the possible end states of a direct scan, each with a display symbol, a short label and
 * retry guidance text.
 */
package com.lanrovel.app

enum class DirectScanOutcome(val symbol: String, val label: String, val guidance: String) {
    COMPLETE("✓", "扫描完成", "未收到设备响应不代表设备离线；可稍后重试。"),
    PARTIAL("!", "部分受限", "查看 mDNS / SSDP 诊断并保持应用前台后重试。"),
    FAILED("×", "扫描失败", "检查 Wi-Fi 或以太网连接后重试。"),
    CANCELLED("■", "已取消", "可在准备好时重新开始扫描。"),
    BACKGROUND_STOP("Ⅱ", "后台已停止", "扫描仅在前台运行；返回应用后可重新开始。"),
    /**
     * DirectScanOutcomePolicy falls back to this value for any summary it does not recognise.
     */
    UNKNOWN("?", "结果未知", "请重新扫描以获取新的局域网响应。")
}
