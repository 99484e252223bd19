package com.lanrovel.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The Devices page without a server: starts and cancels the LAN scan,
 * shows its progress and last result, lists what the phone has seen, and then the scan history,
 * its report and its backup. Everything scrolls in one Column rather than a LazyColumn, so the
 * history controls that take focus after a delete or clear are always composed.
 */
@Composable
internal fun DirectDevicesPage(uiState: UiState, model: HomeModel, openDevice: (Device) -> Unit) {
    // Shared with the backup section, whose merge button opens the history after a merge.
    val showScanHistory = rememberSaveable { mutableStateOf(true) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("本机局域网扫描", style = MaterialTheme.typography.titleMedium)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { model.startDirectDiscovery() }, enabled = !uiState.directScanning) {
                        Text("扫描局域网")
                    }
                    if (uiState.directScanning) {
                        OutlinedButton(onClick = { model.cancelDirectDiscovery() }) { Text("取消扫描") }
                    }
                }
                if (uiState.directScanning) {
                    val progress = uiState.directScanProgress
                    // Before the first progress report the scan is still in its first phase.
                    Text((progress?.phase ?: DirectScanPhase.SEARCHING).label)
                    if (progress != null) {
                        Text(DirectScanProgressPolicy.status(progress), style = MaterialTheme.typography.bodySmall)
                    }
                    LinearProgressIndicator(
                        progress = { DirectScanProgressPolicy.fraction(progress?.elapsedMs ?: 0L) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                uiState.directScanMessage?.let { message ->
                    val outcome = DirectScanOutcomePolicy.classify(message)
                    Text("${outcome.symbol} ${outcome.label}", style = MaterialTheme.typography.titleSmall)
                    Text(message, style = MaterialTheme.typography.bodySmall)
                    // Advice comes from the newest stored run, which carries the events the
                    // summary alone lacks.
                    uiState.directScanHistory.maxByOrNull { it.completedAtMs }?.let { latest ->
                        DirectScanRecoveryPolicy.lifecycleGuidance(latest)?.let {
                            Text(it, style = MaterialTheme.typography.bodySmall)
                        }
                        DirectScanRecoveryPolicy.suggestions(latest).forEach { suggestion ->
                            Text("${suggestion.code.source}：${suggestion.explanation}", style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }

        DirectDeviceList(uiState, openDevice)

        DirectScanHistorySection(uiState, model, showScanHistory)
        DirectScanReportCard(uiState, model)
        DirectScanBackupSection(uiState, model, showScanHistory)
    }
}
