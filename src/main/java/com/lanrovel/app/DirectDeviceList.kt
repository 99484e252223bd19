package com.lanrovel.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * The devices seen without a server, narrowed by discovery source, newest first. Each row says what evidence
 * it rests on, since nothing here is confirmed by a server.
 */
@Composable
internal fun DirectDeviceList(uiState: UiState, openDevice: (Device) -> Unit) {
    val sourceFilter = rememberSaveable { mutableStateOf(DiscoverySourceFilter.ALL) }
    val shown = DeviceInventoryPolicy.newestFirst(
        uiState.directDevices.filter { DiscoveryEvidencePolicy.matches(it.protocols, sourceFilter.value) },
        lastSeen = { it.lastSeen },
        displayName = { it.displayName ?: it.name },
        id = { it.id },
    )
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("已发现的设备（${shown.size}/${uiState.directDevices.size}）", style = MaterialTheme.typography.titleMedium)
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                    .semantics { contentDescription = DirectScanHistoryLayoutPolicy.scrollableStripDescription("发现来源") },
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                DiscoverySourceFilter.entries.forEach { filter ->
                    FilterChip(
                        selected = sourceFilter.value == filter,
                        onClick = { sourceFilter.value = filter },
                        label = { Text(filter.label) },
                    )
                }
            }
            if (shown.isEmpty()) {
                Text(
                    if (uiState.directDevices.isEmpty()) "尚未发现设备；开始扫描以查找局域网中的设备。" else "没有符合此来源的设备。",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            shown.forEach { device ->
                val evidence = DiscoveryEvidencePolicy.summarize(device.protocols, device.hostName, device.manufacturer, device.model)
                // Direct mode has no confirmed online state, so the cue tells "seen now" from
                // "unknown" only.
                val cue = DeviceStatusCuePolicy.availability(
                    directMode = true,
                    observedThisScan = device.directObservedThisScan,
                    online = device.availability == "online",
                )
                ListItem(
                    modifier = Modifier.fillMaxWidth().clickable { openDevice(device) },
                    headlineContent = { Text(device.displayName ?: device.name) },
                    supportingContent = {
                        Column {
                            Text(listOfNotNull(device.category, device.ip).joinToString(" · "))
                            Text(
                                "证据：mDNS ${evidence.mdnsCount}，SSDP/UPnP ${evidence.ssdpCount}，其他 ${evidence.otherCount}；" +
                                    "设备信息 ${evidence.metadataCount}/${evidence.metadataTotal}",
                                style = MaterialTheme.typography.bodySmall,
                            )
                            if (device.directObservedThisScan) Text("本次扫描发现", style = MaterialTheme.typography.bodySmall)
                        }
                    },
                    trailingContent = { Text("${cue.symbol} ${cue.label}") },
                )
            }
        }
    }
}
