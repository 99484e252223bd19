package com.lanrovel.app

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The history backup: export to a file the user picks, plain or encrypted with a password,
 * and import from a file, decrypting it first when it is encrypted, then a merge preview before
 * anything touches the stored history. The payload waits in HistoryBackupTransferViewModel while
 * the file picker is open, so it outlives a configuration change.
 */
@Composable
internal fun DirectScanBackupSection(uiState: UiState, model: HomeModel, showScanHistory: MutableState<Boolean>) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val transferViewModel: HistoryBackupTransferViewModel = viewModel()
    val exportPassword = remember { mutableStateOf("") }
    val importPassword = remember { mutableStateOf("") }
    // Shared by encrypted export and decryption: both derive a key for seconds and only one runs.
    val cryptoInProgress = remember { mutableStateOf(false) }

    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        // Taken even when the picker was cancelled, so the bytes do not linger in memory.
        val bytes = transferViewModel.takeExportBytes() ?: return@rememberLauncherForActivityResult
        if (uri == null) {
            bytes.fill(0)
            return@rememberLauncherForActivityResult
        }
        scope.launch {
            val written = withContext(Dispatchers.IO) {
                try {
                    runCatching { context.contentResolver.openOutputStream(uri)?.use { it.write(bytes) } != null }.getOrDefault(false)
                } finally {
                    bytes.fill(0)
                }
            }
            if (!written) model.showError("无法写入备份文件。")
        }
    }

    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            val raw = withContext(Dispatchers.IO) {
                runCatching {
                    context.contentResolver.openInputStream(uri)?.use { DirectScanHistoryBackupCodec.readBoundedUtf8(it) }
                }.getOrNull()
            }
            when {
                raw == null -> model.showError("无法读取备份文件：文件过大或不是文本。现有历史记录未更改。")
                DirectScanHistoryEncryptedBackup.isEncrypted(raw) -> {
                    if (!transferViewModel.setEncryptedImport(raw)) model.showError("加密备份文件过大；现有历史记录未更改。")
                }
                else -> {
                    val result = DirectScanHistoryBackupCodec.decodeDetailed(raw, System.currentTimeMillis(), model.retentionOption().retentionMs)
                    val backup = result.value
                    if (backup != null) {
                        transferViewModel.setImport(backup)
                    } else {
                        model.showError(
                            when (result.issue) {
                                DirectScanHistoryBackupDecodeIssue.UNSUPPORTED_VERSION ->
                                    "此备份来自不支持的版本；现有历史记录未更改。"
                                DirectScanHistoryBackupDecodeIssue.CHECKSUM_MISMATCH ->
                                    "备份校验失败，文件可能已损坏；现有历史记录未更改。"
                                DirectScanHistoryBackupDecodeIssue.INVALID, null ->
                                    "无法读取此备份：文件格式无效或已损坏；现有历史记录未更改。"
                            },
                        )
                    }
                }
            }
        }
    }

    // Hands the encoded backup to the view model and opens the file picker.
    fun export(payload: String?) {
        when {
            payload == null -> model.showError("无法生成备份：历史记录无效或过大。")
            !transferViewModel.setExportPayload(payload) -> model.showError("备份过大，无法导出。")
            else -> exportLauncher.launch("gather-home-scan-history.json")
        }
    }

    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("历史备份", style = MaterialTheme.typography.titleMedium)
            val history = uiState.directScanHistory
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(
                    onClick = { export(DirectScanHistoryBackupCodec.encode(history, System.currentTimeMillis())) },
                    enabled = history.isNotEmpty() && !cryptoInProgress.value,
                ) { Text("导出备份") }
                OutlinedButton(
                    onClick = { importLauncher.launch(arrayOf("application/json", "text/plain", "application/octet-stream")) },
                    enabled = !cryptoInProgress.value,
                ) { Text("导入备份") }
            }
            OutlinedTextField(
                value = exportPassword.value,
                onValueChange = { exportPassword.value = it.take(DirectScanHistoryEncryptedBackup.MAX_PASSWORD_LENGTH) },
                label = { Text("加密导出密码（至少 ${DirectScanHistoryEncryptedBackup.MIN_PASSWORD_LENGTH} 个字符）") },
                enabled = !cryptoInProgress.value,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedButton(
                onClick = {
                    val secret = exportPassword.value.toCharArray()
                    exportPassword.value = ""
                    cryptoInProgress.value = true
                    scope.launch {
                        try {
                            // Key derivation takes seconds, so it runs off the main thread; encode
                            // zeroes secret itself.
                            val encoded = withContext(Dispatchers.Default) {
                                DirectScanHistoryEncryptedBackup.encode(history, System.currentTimeMillis(), secret)
                            }
                            export(encoded)
                        } finally {
                            secret.fill('\u0000')
                            cryptoInProgress.value = false
                        }
                    }
                },
                enabled = history.isNotEmpty() && !cryptoInProgress.value &&
                    exportPassword.value.length >= DirectScanHistoryEncryptedBackup.MIN_PASSWORD_LENGTH,
            ) { Text(if (cryptoInProgress.value) "处理中…" else "加密导出") }

            transferViewModel.pendingEncryptedImport?.let { encrypted ->
                DirectDiscoveryPasswordField(importPassword, cryptoInProgress)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    DirectDiscoveryDecryptButton(model, scope, encrypted, uiState, transferViewModel, cryptoInProgress, importPassword)
                    DirectDiscoveryClearButton(transferViewModel, cryptoInProgress, importPassword)
                }
            }

            transferViewModel.pendingImport?.let { backup ->
                val preview = DirectScanHistoryBackupCodec.previewMerge(history, backup.runs)
                Text(
                    "备份中有 ${backup.runs.size} 条可用记录（已跳过过期或重复 ${backup.skippedExpiredOrDuplicateCount} 条）。" +
                        "合并后新增 ${preview.retainedIncomingCount} 条，与现有记录重复 ${preview.duplicateWithExistingCount} 条，" +
                        "超出 10 条上限而舍弃 ${preview.capacityDroppedCount} 条；合并后共 ${preview.mergedRuns.size} 条。",
                    style = MaterialTheme.typography.bodySmall,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    DirectDiscoveryMergeButton(model, backup, transferViewModel, showScanHistory)
                    TextButton(onClick = { transferViewModel.clearImport() }) { Text("取消") }
                }
            }
        }
    }
}
