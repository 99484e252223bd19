package com.lanrovel.app

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The scan history: the saved view choices, a search, each run with its outcome, retention,
 * timeline and recovery advice, deleting one run or all of them, comparing two runs, the retention
 * choice and the integrity report. The view choices go through HomeModel so they are saved; the
 * search text and the comparison choice live only while the page is shown.
 */
@Composable
internal fun DirectScanHistorySection(uiState: UiState, model: HomeModel, showScanHistory: MutableState<Boolean>) {
    val history = uiState.directScanHistory
    val query = rememberSaveable { mutableStateOf("") }
    val compareIds = remember { mutableStateOf(emptySet<String>()) }
    val showTimelines = rememberSaveable { mutableStateOf(true) }
    val confirmClear = remember { mutableStateOf(false) }
    val showIntegrity = remember { mutableStateOf(false) }
    val pendingFocus = remember { mutableStateOf<DirectScanHistoryFocusTarget?>(null) }
    val searchFocus = remember { FocusRequester() }
    val toggleFocus = remember { FocusRequester() }
    val view = DirectScanHistoryViewPreferences(
        filter = uiState.directScanHistoryFilter,
        newestFirst = uiState.directScanHistoryNewestFirst,
        protocolFilter = uiState.directScanProtocolFilter,
        timelineFilter = uiState.directScanTimelineFilter,
        qualityOrder = uiState.directScanQualityOrder,
    )
    val retention = model.retentionOption()
    val nowMs = System.currentTimeMillis()

    // Focus moves after the list has recomposed without the removed runs, so the target is on
    // screen; a target that is not laid out yet is skipped rather than crashing.
    LaunchedEffect(pendingFocus.value) {
        val requester = when (pendingFocus.value) {
            DirectScanHistoryFocusTarget.SEARCH -> searchFocus
            DirectScanHistoryFocusTarget.HISTORY_TOGGLE -> toggleFocus
            null -> null
        }
        requester?.let { runCatching { it.requestFocus() } }
        pendingFocus.value = null
    }

    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("扫描历史", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                TextButton(
                    onClick = { showScanHistory.value = !showScanHistory.value },
                    modifier = Modifier.focusRequester(toggleFocus).semantics {
                        contentDescription = DirectScanHistoryAccessibilityPolicy.historyToggle(showScanHistory.value, history.size)
                    },
                ) { Text(if (showScanHistory.value) "收起" else "展开（${history.size}）") }
            }
            if (showScanHistory.value) {
                if (uiState.directScanHistoryCleanupWarning) {
                    Text("部分过期或无效的历史记录尚未清理，下次读取时会重试。", style = MaterialTheme.typography.bodySmall)
                }

                Text("保留期限", style = MaterialTheme.typography.titleSmall)
                ChoiceStrip("保留期限") {
                    DirectScanHistoryRetentionOption.entries.forEach { option ->
                        val removes = DirectScanHistoryRetentionPolicy.expiredCount(history, nowMs, option)
                        val label = if (removes > 0) "${option.label}（将移除 $removes 条）" else option.label
                        ViewChip(label, option == retention) { model.setDirectScanHistoryRetention(option) }
                    }
                }

                if (history.isEmpty()) {
                    Text("暂无扫描历史。", style = MaterialTheme.typography.bodySmall)
                } else {
                    ChoiceStrip("扫描结果") {
                        DirectScanHistoryFilter.entries.forEach {
                            ViewChip(it.label, it == view.filter) { model.setDirectScanHistoryView(view.copy(filter = it)) }
                        }
                    }
                    ChoiceStrip("协议记录") {
                        DirectScanProtocolFilter.entries.forEach {
                            ViewChip(it.label, it == view.protocolFilter) { model.setDirectScanHistoryView(view.copy(protocolFilter = it)) }
                        }
                    }
                    ChoiceStrip("事件时间线") {
                        DirectScanTimelineCompletenessFilter.entries.forEach {
                            ViewChip(it.label, it == view.timelineFilter) { model.setDirectScanHistoryView(view.copy(timelineFilter = it)) }
                        }
                    }
                    ChoiceStrip("排序") {
                        DirectScanTimelineQualityOrder.entries.forEach {
                            ViewChip(it.label, it == view.qualityOrder) { model.setDirectScanHistoryView(view.copy(qualityOrder = it)) }
                        }
                        ViewChip("最新在前", view.newestFirst) { model.setDirectScanHistoryView(view.copy(newestFirst = !view.newestFirst)) }
                    }
                    TextButton(onClick = { model.resetDirectScanHistoryView() }) { Text("恢复默认视图") }
                    OutlinedTextField(
                        value = query.value,
                        onValueChange = { query.value = it },
                        label = { Text("搜索摘要、结果或时间") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().focusRequester(searchFocus),
                    )

                    val visible = DirectScanHistoryFilterPolicy.searchAndSort(
                        runs = history,
                        filter = view.filter,
                        query = query.value,
                        newestFirst = view.newestFirst,
                        protocolFilter = view.protocolFilter,
                        timelineFilter = view.timelineFilter,
                        qualityOrder = view.qualityOrder,
                    )
                    Text(
                        DirectScanHistoryAccessibilityPolicy.matchCount(visible.size, history.size),
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.semantics {
                            // Announced only while searching, so filter taps do not talk over the chips.
                            if (query.value.isNotBlank()) {
                                liveRegion = LiveRegionMode.Polite
                                contentDescription = DirectScanHistoryLayoutPolicy.searchResultAnnouncement(visible.size)
                            }
                        },
                    )
                    TextButton(
                        onClick = { showTimelines.value = !showTimelines.value },
                        modifier = Modifier.semantics {
                            contentDescription = DirectScanHistoryAccessibilityPolicy.eventTimelineToggle(showTimelines.value, visible.size)
                        },
                    ) { Text(if (showTimelines.value) "收起过程事件" else "展开过程事件") }

                    // A run hidden by a filter or search no longer counts as chosen for comparison.
                    val chosen = DirectScanHistoryLayoutPolicy.retainVisibleComparisons(compareIds.value, visible.map { it.runId }.toSet())
                    visible.forEach { run ->
                        HorizontalDivider()
                        val outcome = DirectScanOutcomePolicy.classify(run.summary)
                        Text("${outcome.symbol} ${outcome.label}", style = MaterialTheme.typography.titleSmall)
                        Text(
                            "${formatTime(run.completedAtMs)} · " +
                                DirectScanHistoryRetentionLabel.remaining(run.completedAtMs, nowMs, retention.retentionMs),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Text(run.summary, style = MaterialTheme.typography.bodySmall)
                        if (showTimelines.value) {
                            val completeness = if (run.eventTimelineComplete) {
                                DirectScanTimelineCompletenessFilter.COMPLETE.label
                            } else {
                                DirectScanTimelineCompletenessFilter.UNKNOWN_OR_PARTIAL.label
                            }
                            Text(
                                "过程（$completeness）：${DirectScanTimelinePolicy.render(run.events).ifEmpty { "无记录" }}",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        DirectScanRecoveryPolicy.lifecycleGuidance(run)?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                        DirectScanRecoveryPolicy.suggestions(run).forEach {
                            Text("${it.code.source}：${it.explanation}", style = MaterialTheme.typography.bodySmall)
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            val checked = run.runId in chosen
                            Checkbox(
                                checked = checked,
                                onCheckedChange = { on -> compareIds.value = if (on) chosen + run.runId else chosen - run.runId },
                                // Exactly two runs are compared, so a third cannot be ticked.
                                enabled = checked || chosen.size < 2,
                                modifier = Modifier.semantics { stateDescription = if (checked) "已选择比较" else "未选择比较" },
                            )
                            Text("比较", modifier = Modifier.weight(1f))
                            TextButton(onClick = {
                                val remaining = history.count { it.runId != run.runId }
                                model.deleteDirectScanRun(run.runId)
                                pendingFocus.value = DirectScanHistoryFocusPolicy.afterDelete(remaining)
                            }) { Text("删除") }
                        }
                    }

                    val compared = visible.filter { it.runId in chosen }
                    if (compared.size == 2) {
                        DirectScanHistoryComparisonPolicy.compare(compared[0], compared[1])?.let {
                            HorizontalDivider()
                            Text("两次扫描对比", style = MaterialTheme.typography.titleSmall)
                            Text(comparisonText(it), style = MaterialTheme.typography.bodySmall)
                        }
                    } else {
                        Text("勾选两条记录可比较差异。", style = MaterialTheme.typography.bodySmall)
                    }

                    OutlinedButton(onClick = { confirmClear.value = true }) { Text("清空历史") }
                }

                TextButton(onClick = { showIntegrity.value = !showIntegrity.value }) {
                    Text(if (showIntegrity.value) "收起完整性报告" else "完整性报告")
                }
                if (showIntegrity.value) {
                    val snapshot = DirectScanHistoryIntegrityReport.snapshot(
                        runCount = history.size,
                        removedCount = uiState.directScanHistoryDiscardedCount,
                        cleanupPending = uiState.directScanHistoryCleanupWarning,
                        generatedAtMs = nowMs,
                    )
                    Text(DirectScanHistoryIntegrityReport.render(snapshot), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }

    if (confirmClear.value) {
        AlertDialog(
            onDismissRequest = { confirmClear.value = false },
            title = { Text("清空扫描历史？") },
            text = { Text(DirectScanHistoryClearPolicy.confirmationMessage(history.size)) },
            confirmButton = {
                TextButton(onClick = {
                    confirmClear.value = false
                    compareIds.value = emptySet()
                    model.clearDirectScanHistory()
                    pendingFocus.value = DirectScanHistoryFocusPolicy.afterClear()
                }) { Text("清空") }
            },
            dismissButton = { TextButton(onClick = { confirmClear.value = false }) { Text("取消") } },
        )
    }
}

/** A horizontally scrolling row of choices, described as such to screen readers. */
@Composable
private fun ChoiceStrip(label: String, content: @Composable () -> Unit) {
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
            .semantics { contentDescription = DirectScanHistoryLayoutPolicy.scrollableStripDescription(label) },
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) { content() }
}

@Composable
private fun ViewChip(label: String, selected: Boolean, onClick: () -> Unit) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label) },
        modifier = Modifier.semantics { contentDescription = DirectScanHistoryAccessibilityPolicy.filterDescription(label, selected) },
    )
}

private val timeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault())

private fun formatTime(ms: Long): String =
    runCatching { timeFormat.format(Instant.ofEpochMilli(ms)) }.getOrDefault("时间未知")

/** Renders a comparison as plain lines; a count the older summaries do not carry shows as 未知. */
private fun comparisonText(comparison: DirectScanHistoryComparison): String {
    fun delta(value: DirectScanCountDelta): String =
        "${value.before ?: "未知"} → ${value.after ?: "未知"}" +
            (value.change?.let { "（${if (it > 0) "+" else ""}$it）" } ?: "")
    return buildString {
        appendLine("较早：${comparison.earlierOutcome.symbol} ${comparison.earlierOutcome.label}，${formatTime(comparison.earlier.completedAtMs)}")
        appendLine("较晚：${comparison.laterOutcome.symbol} ${comparison.laterOutcome.label}，${formatTime(comparison.later.completedAtMs)}")
        appendLine("mDNS 设备记录：${delta(comparison.mdns)}")
        appendLine("SSDP/UPnP 设备记录：${delta(comparison.ssdp)}")
        comparison.diagnosticCodeCounts.forEach { (code, counts) -> appendLine("诊断 ${code.source}（${code.name}）：${delta(counts)}") }
        comparison.timelineDeltas.forEach { appendLine("${it.kind.label}：${delta(it.counts)}") }
        append(comparison.timelineCompleteness)
    }
}
