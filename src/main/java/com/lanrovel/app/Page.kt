/*
 * Defines the app's top-level pages, each pairing a Chinese title with a Material filled icon
 * vector.
 */
package com.lanrovel.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Hub
import androidx.compose.material.icons.filled.MeetingRoom
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order sets the entries order, so any code iterating entries or using ordinal sees
 * Home first and Settings last.
 */
internal enum class Page(val title: String, val icon: ImageVector) {
    Home("首页", Icons.Default.Home),
    Rooms("房间", Icons.Default.MeetingRoom),
    Devices("设备", Icons.Default.Devices),
    Ai("AI 管家", Icons.Default.AutoAwesome),
    Network("网络中心", Icons.Default.Hub),
    Settings("设置", Icons.Default.Settings),
}
