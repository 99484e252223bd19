/*
 * Renders a text button that discards the pending encrypted import and also empties the typed
 * password; it is disabled while a crypto job runs.
 */
package com.lanrovel.app

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun DirectDiscoveryClearButton(transferViewModel: HistoryBackupTransferViewModel, cryptoInProgress: MutableState<Boolean>, importPassword: MutableState<String>) {
    TextButton(onClick = { transferViewModel.clearEncryptedImport(); importPassword.value = "" }, enabled = !cryptoInProgress.value, content = { DirectDiscoveryClearLabel() })
}
