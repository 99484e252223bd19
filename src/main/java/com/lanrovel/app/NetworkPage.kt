package com.lanrovel.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Only what the server itself confirms: where it is and which certificate it pins, how many of
 * its devices are online, when the data was last refreshed, its diagnostics, and the household
 * members with their roles. Nothing about links between devices is inferred.
 */
@Composable
internal fun NetworkPage(uiState: UiState) {
    val text = LocalGatherText.current
    val muted = LocalGatherMuted.current
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        uiState.server?.let { server ->
            Text("服务器：${server.host}:${server.port}", color = text)
            Text("名称：${server.name}", color = text)
            Text("证书指纹：${server.fingerprint}", color = muted)
        }
        Text("在线设备：${uiState.online} / ${uiState.devices.size}", color = text)
        Text("上次刷新：${uiState.lastRefresh ?: "尚未刷新"}", color = muted)
        uiState.diagnostics?.let { Text("诊断：$it", color = muted) }
        Text("成员", style = MaterialTheme.typography.titleSmall, color = text)
        if (uiState.members.isEmpty()) Text("暂无成员信息", color = muted)
        uiState.members.forEach { member ->
            Text("${member.name} · ${member.role} · ${member.clients} 个客户端", color = text)
        }
        Text("当前角色：${uiState.currentRole}", color = muted)
    }
}
