/*
 * Shows the scan summary report card and gates every export behind a confirmation dialog. The
 * report is rebuilt from the scan history on each recomposition, using the card's remembered
 * choices for sections, scope, period and preset. DirectDiscoveryCardContent edits those choices
 * through the state holders it is given. An export button renders the payload in the chosen
 * format, builds a preview from the same inputs, and parks both in pendingExport. Only the
 * dialog's confirm button copies the payload or hands it to a share chooser. Dismissing or
 * cancelling drops the pending export, and nothing leaves the card.
 */
package com.lanrovel.app

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

/**
 * The scan report: DirectDiscoveryCardContent over a report built from the history, with
 * its settings restored from the UI preferences file that applyReportSettings writes, and export
 * by copy or share after a preview of what leaves the phone.
 */
@Composable
internal fun DirectScanReportCard(uiState: UiState, model: HomeModel) {
    // One context serves two uses: it opens the preferences file and it starts the share chooser
    // in the confirm handler.
    val context = LocalContext.current
    // The same file MainActivity keeps its UI preferences in.
    val preferences = remember { context.getSharedPreferences(MainActivity.UI_PREFERENCES, Context.MODE_PRIVATE) }
    // remember has no keys, so the stored settings are read once for as long as this card stays
    // composed. Later writes to the file are not read back here; the state holders below carry the
    // edits instead.
    val saved = remember {
        // Missing keys read as values decode rejects, so a first start gets the defaults.
        DirectScanReportPreferences.decode(
            version = preferences.getInt(REPORT_SETTINGS_VERSION_KEY, 0),
            presetName = preferences.getString(REPORT_SETTINGS_PRESET_KEY, null),
            sectionMask = preferences.getInt(REPORT_SETTINGS_SECTIONS_KEY, -1),
            scopeName = preferences.getString(REPORT_SETTINGS_SCOPE_KEY, null),
            periodDays = preferences.getInt(REPORT_SETTINGS_PERIOD_DAYS_KEY, 0),
        )
    }
    // Each holder is seeded from saved only on first composition. After that the holders are the
    // working copy, and the report and exports follow them rather than the file.
    val presetState = remember { mutableStateOf(saved.preset) }
    val sectionsState = remember { mutableStateOf(saved.sections) }
    val scopeState = remember { mutableStateOf(saved.scope) }
    val periodWindowState = remember { mutableStateOf(saved.periodWindow) }
    // The JSON toggle always starts false, as plain text. Unlike the other choices, it is not
    // restored from saved.
    val jsonState = remember { mutableStateOf(false) }
    // Non-null exactly while the confirmation dialog is open. It holds the payload rendered at
    // click time, so what is confirmed is byte for byte what the preview measured.
    val pendingExport = remember { mutableStateOf<PendingDirectScanExport?>(null) }
    val clipboard = LocalClipboardManager.current

    // The report is built with the current clock on every recomposition, so a period window moves
    // forward with time even if the history is unchanged.
    val report = DirectScanSessionReportPolicy.build(
        runs = uiState.directScanHistory,
        scope = scopeState.value,
        nowMs = System.currentTimeMillis(),
        periodWindow = periodWindowState.value,
    )

    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("扫描汇总报告", style = MaterialTheme.typography.titleMedium)
            // DirectDiscoveryCardContent is constructed and then invoked. A change it makes to any
            // passed state holder recomposes this card and rebuilds report above.
            DirectDiscoveryCardContent(report, sectionsState, preferences, scopeState, periodWindowState, presetState, jsonState)()
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // There is one button per export action. Each click reads sectionsState and
                // jsonState at that moment, so the payload and the preview describe the same
                // sections and format.
                DirectScanExportAction.entries.forEach { action ->
                    OutlinedButton(onClick = {
                        val json = jsonState.value
                        val payload = if (json) {
                            // The JSON and text renderings take the same report and section set.
                            // Only the encoding differs, and the preview's byte count depends on
                            // which one was chosen.
                            DirectScanSessionReportRenderer.json(report, sectionsState.value)
                        } else {
                            DirectScanSessionReportRenderer.text(report, sectionsState.value)
                        }
                        val preview = DirectScanExportPreviewPolicy.build(report, action, payload, json, sectionsState.value)
                        pendingExport.value = PendingDirectScanExport(preview, payload, json)
                    }) { Text(action.label) }
                }
            }
        }
    }

    // The dialog exists only while an export is pending. Every one of its three exits sets
    // pendingExport back to null.
    pendingExport.value?.let { pending ->
        val preview = pending.preview
        AlertDialog(
            onDismissRequest = { pendingExport.value = null },
            title = { Text("确认${preview.action.label}扫描汇总") },
            text = {
                Text(
                    "范围：${preview.scopeLabel}\n" +
                        "纳入记录：${preview.includedRecords} 条（时间线未知或不完整 ${preview.unknownTimelines} 条）\n" +
                        "格式：${preview.formatLabel}\n" +
                        "内容：${preview.selectedSections.joinToString("、")}\n" +
                        "大小：${preview.payloadBytes} 字节\n" +
                        "汇总只含计数与比例，不含设备名称、IP 地址或授权信息。",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    pendingExport.value = null
                    when (preview.action) {
                        // The payload goes to the clipboard as a plain AnnotatedString, with no
                        // styling.
                        DirectScanExportAction.COPY -> clipboard.setText(AnnotatedString(pending.payload))
                        DirectScanExportAction.SHARE -> {
                            // The MIME type follows pending.json, the format the payload was
                            // actually rendered in. It does not follow the current toggle, which
                            // can change while the dialog is open.
                            val format = if (pending.json) DirectScanShareFormat.JSON else DirectScanShareFormat.TEXT
                            val send = Intent(Intent.ACTION_SEND)
                                .setType(format.mimeType)
                                .putExtra(Intent.EXTRA_TEXT, pending.payload)
                            // The chooser is started from the card's context. pendingExport was
                            // already cleared, so the dialog closes whether or not an app is
                            // found.
                            try {
                                context.startActivity(Intent.createChooser(send, "分享扫描汇总"))
                            } catch (error: ActivityNotFoundException) {
                                // With no app able to receive ACTION_SEND, the failure is shown
                                // through the model's error snackbar instead of crashing.
                                model.showError("没有可用于分享的应用。")
                            }
                        }
                    }
                }) { Text("确认") }
            },
            dismissButton = { TextButton(onClick = { pendingExport.value = null }) { Text("取消") } },
        )
    }
}
