/*
 * Renders a text button that merges the decoded backup's runs into the model's scan history, opens
 * the history view, then clears the import state.
 */
package com.lanrovel.app

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun DirectDiscoveryMergeButton(model: HomeModel, backup: DirectScanHistoryBackupImport, transferViewModel: HistoryBackupTransferViewModel, showScanHistory: MutableState<Boolean>) {
    TextButton(onClick = { model.mergeDirectScanHistoryBackup(backup.runs); showScanHistory.value = true; transferViewModel.clearImport() }, content = { DirectDiscoveryMergeLabel() })
}
