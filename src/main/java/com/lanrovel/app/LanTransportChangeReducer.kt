/*
 * Keeps the last transport snapshot and turns changes into user messages. The first snapshot, from
 * seed or update, is stored silently, and unchanged snapshots produce nothing.
 */
package com.lanrovel.app

class LanTransportChangeReducer {
    private var current: LanTransportAvailability? = null

    fun seed(snapshot: LanTransportAvailability) {
        if (current == null) current = snapshot
    }

    fun update(snapshot: LanTransportAvailability): LanTransportTransition? {
        val previous = current
        if (previous == null) {
            current = snapshot
            return null
        }
        if (previous == snapshot) return null
        current = snapshot
        // Switching away from or losing an existing LAN stops the direct scan. Gaining LAN from
        // none only asks for a manual refresh, and going from none to none returns null.
        return if (previous.hasLan) {
            LanTransportTransition(
                if (snapshot.hasLan) {
                    "本机局域网连接已从${previous.label}切换到${snapshot.label}；扫描已停止，请手动刷新。"
                } else {
                    "本机已离开 Wi-Fi/以太网，局域网扫描已停止；恢复连接后请手动刷新。"
                },
                stopDirectScan = true,
            )
        } else if (snapshot.hasLan) {
            LanTransportTransition(
                "本机已连接到${snapshot.label}；设备状态尚未刷新，请手动刷新（不会自动扫描）。",
                stopDirectScan = false,
            )
        } else {
            null
        }
    }
}
