/*
 * Pairs each status with a display symbol and label, and some cues share a symbol, such as ✓.
 */
package com.lanrovel.app

enum class DeviceStatusCue(val symbol: String, val label: String) {
    ONLINE("✓", "在线"),
    OFFLINE("×", "离线"),
    UNKNOWN("?", "未知"),
    DISCOVERED("⌕", "本次发现"),
    CONTROL_AUTHORIZED("✓", "已授权控制"),
    CONTROL_NEEDS_AUTH("!", "需要授权"),
    READ_ONLY("—", "只读"),
    POWER_ON("●", "已开启"),
    POWER_OFF("○", "已关闭"),
}
