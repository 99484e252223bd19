package com.lanrovel.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Stand-in for a page that only a home server can fill (AI, Network) while none is connected.
 */
@Composable
internal fun ServerRequiredPage(title: String, description: String) {
    Column(Modifier.fillMaxWidth().padding(vertical = 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, style = MaterialTheme.typography.titleLarge, color = LocalGatherText.current)
        Text(description, color = LocalGatherMuted.current)
        Text("可在“设置”中连接家庭服务器。", style = MaterialTheme.typography.bodySmall, color = LocalGatherMuted.current)
    }
}
