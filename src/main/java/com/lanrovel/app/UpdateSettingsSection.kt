package com.lanrovel.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The app-update part of Settings: last check, the offered release with its APK digest,
 * download progress with cancel, the model's messages, retry after a failure and the recent
 * update events. Every step runs in HomeModel; this only shows its state.
 */
@Composable
internal fun UpdateSettingsSection(uiState: UiState, model: HomeModel) {
    val text = LocalGatherText.current
    val muted = LocalGatherMuted.current
    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT)
    // Nothing new may start while a check or a download/verify/install step runs.
    val idle = !uiState.updateBusy && uiState.updateOperation == null
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("应用更新", style = MaterialTheme.typography.titleMedium, color = text)
        val checkedAt = uiState.updateLastCheckedAt
        Text(if (checkedAt == null) "尚未检查更新" else "上次检查：${dateFormat.format(Date(checkedAt))}", color = muted)
        // The stored result is "up-to-date", "failed" or the tag of the release found.
        when (val result = uiState.updateLastResult) {
            null -> Unit
            "up-to-date" -> Text("已是最新版本", color = text)
            "failed" -> Text("检查失败", color = MaterialTheme.colorScheme.error)
            else -> Text("发现 $result", color = text)
        }
        Button(onClick = { model.checkForUpdate() }, enabled = idle) { Text("检查更新") }

        uiState.updateCandidate?.let { candidate ->
            Text("新版本 ${candidate.tag}", style = MaterialTheme.typography.titleSmall, color = text)
            if (candidate.notes.isNotBlank()) Text(candidate.notes, style = MaterialTheme.typography.bodySmall, color = text)
            Text(
                "APK：${candidate.apk.name}（${"%.1f".format(Locale.ROOT, candidate.apk.size / 1_048_576.0)} MB）",
                style = MaterialTheme.typography.bodySmall,
                color = muted,
            )
            Text("SHA-256：${candidate.apk.digest ?: "未提供"}", style = MaterialTheme.typography.bodySmall, color = muted)
            // A download already verified for this release only needs the install request again.
            val verified = uiState.updateDownloadedPath != null && uiState.updateVerification != null
            Button(onClick = { model.startUpdateDownload() }, enabled = idle) { Text(if (verified) "继续安装" else "下载并安装") }
        }

        if (uiState.updateOperation != null) {
            val progress = uiState.updateProgress
            // Without a known size (or while verifying) the bar runs indeterminate.
            if (progress != null && progress.totalBytes > 0L) {
                LinearProgressIndicator(progress = { progress.fraction }, modifier = Modifier.fillMaxWidth())
                Text(
                    "已下载 ${"%.1f".format(Locale.ROOT, progress.receivedBytes / 1_048_576.0)} / " +
                        "${"%.1f".format(Locale.ROOT, progress.totalBytes / 1_048_576.0)} MB",
                    style = MaterialTheme.typography.bodySmall,
                    color = muted,
                )
            } else {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
        }
        if (uiState.updateOperation == "downloading" && uiState.updateOperationCanCancel) {
            OutlinedButton(onClick = { model.cancelUpdateDownload() }) { Text("取消下载") }
        }
        uiState.updateMessage?.let { Text(it, color = text) }

        // The latest event tells a failed download apart from one that was cancelled or installed.
        val lastKind = uiState.updateHistory.firstOrNull()?.kind
        val failed = uiState.updateRetryAvailable || uiState.updateDownloadError != null ||
            uiState.updateLastResult == "failed" ||
            lastKind == UpdateEventKind.DOWNLOAD_FAILED || lastKind == UpdateEventKind.CHECK_FAILED
        if (failed && idle) {
            // With a release on offer the download failed; without one, the check did.
            OutlinedButton(onClick = {
                if (uiState.updateCandidate != null) model.startUpdateDownload() else model.checkForUpdate()
            }) { Text("重试") }
        }

        if (uiState.updateHistoryLoadFailed) {
            Text("更新记录无法从安全存储读取。", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
        }
        if (uiState.updateHistory.isNotEmpty()) {
            Text("更新记录", color = muted)
            uiState.updateHistory.forEach { entry ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(listOfNotNull(entry.kind.label, entry.tag).joinToString(" "), style = MaterialTheme.typography.bodySmall, color = text)
                    Text(dateFormat.format(Date(entry.occurredAt)), style = MaterialTheme.typography.bodySmall, color = muted)
                }
            }
            OutlinedButton(onClick = { model.clearUpdateHistory() }) { Text("清除更新记录") }
        }
    }
}
