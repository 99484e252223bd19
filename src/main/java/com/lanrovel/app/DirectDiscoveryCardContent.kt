/*
 * Renders a scan session report as text, plus rows of buttons that change how that report is
 * built. The buttons pick a preset, a scope, an adjacent-period window and the individual
 * sections, and switch between text and JSON output. Every settings button builds a full
 * DirectScanReportSettings and hands it, along with the shared MutableStates and
 * SharedPreferences, to applyReportSettings. Each button fills in its own field and copies the
 * rest from the current state values. The text at the top is re-rendered from sectionsState on
 * recomposition, so a state change made by a button redraws the report.
 */
package com.lanrovel.app

import android.content.SharedPreferences
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class DirectDiscoveryCardContent(
    private val report: DirectScanSessionReport,
    private val sectionsState: MutableState<Set<DirectScanReportSection>>,
    private val preferences: SharedPreferences,
    private val scopeState: MutableState<DirectScanReportScope>,
    private val periodWindowState: MutableState<DirectScanPeriodWindow>,
    private val presetState: MutableState<DirectScanReportPreset>,
    private val jsonState: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() = Column(
        Modifier
            .heightIn(max = 420.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Only the sections feed the renderer here; scope, period window and jsonState are not
        // passed to text(), so changing them does not change this call's output.
        val reportText = DirectScanSessionReportRenderer.text(report, sectionsState.value)
        Text(reportText, color = LocalGatherText.current, fontSize = 12.sp)
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            // CUSTOM is excluded, so it can never be chosen directly and can only be reached by
            // toggling sections. Each preset button replaces the sections with preset.sections and
            // keeps the current scope and period window.
            DirectScanReportPreset.entries.filterNot { it == DirectScanReportPreset.CUSTOM }.forEach { preset ->
                TextButton(
                    {
                        // Every settings button in this file calls this same function with the
                        // same four states and preferences. Only the settings argument differs
                        // between buttons.
                        applyReportSettings(
                            presetState = presetState,
                            sectionsState = sectionsState,
                            scopeState = scopeState,
                            periodWindowState = periodWindowState,
                            preferences = preferences,
                            settings = DirectScanReportSettings(
                                preset = preset,
                                sections = preset.sections,
                                scope = scopeState.value,
                                periodWindow = periodWindowState.value
                            )
                        )
                    },
                    Modifier.semantics {
                        // The selected suffix is read at composition time, so it reflects the
                        // preset from the last recomposition.
                        contentDescription = "报告预设：${preset.label}${if (presetState.value == preset) "，已选择" else ""}"
                    }
                ) { Text(preset.label) }
            }
            TextButton(
                {
                    // Uses DirectScanReportSettings with no arguments, so the preset, sections,
                    // scope and window all come from that class's defaults at once.
                    applyReportSettings(
                        presetState = presetState,
                        sectionsState = sectionsState,
                        scopeState = scopeState,
                        periodWindowState = periodWindowState,
                        preferences = preferences,
                        settings = DirectScanReportSettings()
                    )
                },
                Modifier.semantics { contentDescription = "恢复报告默认设置" }
            ) { Text("恢复默认", maxLines = 1, overflow = TextOverflow.Ellipsis) }
        }
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            // A scope button changes only the scope and keeps the current preset and sections as
            // they are.
            DirectScanReportScope.entries.forEach { scope ->
                TextButton(
                    {
                        applyReportSettings(
                            presetState = presetState,
                            sectionsState = sectionsState,
                            scopeState = scopeState,
                            periodWindowState = periodWindowState,
                            preferences = preferences,
                            settings = DirectScanReportSettings(
                                preset = presetState.value,
                                sections = sectionsState.value,
                                scope = scope,
                                periodWindow = periodWindowState.value
                            )
                        )
                    },
                    Modifier.semantics {
                        contentDescription = "报告范围：${scope.label}${if (scopeState.value == scope) "，已选择" else ""}"
                    }
                ) { Text(scope.label, maxLines = 1, overflow = TextOverflow.Ellipsis) }
            }
        }
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Same pattern as the scope row: only the period window changes, and the preset,
            // sections and scope are copied from state.
            DirectScanPeriodWindow.entries.forEach { window ->
                TextButton(
                    {
                        applyReportSettings(
                            presetState = presetState,
                            sectionsState = sectionsState,
                            scopeState = scopeState,
                            periodWindowState = periodWindowState,
                            preferences = preferences,
                            settings = DirectScanReportSettings(
                                preset = presetState.value,
                                sections = sectionsState.value,
                                scope = scopeState.value,
                                periodWindow = window
                            )
                        )
                    },
                    Modifier.semantics {
                        contentDescription = "相邻周期长度：${window.label}${if (periodWindowState.value == window) "，已选择" else ""}"
                    }
                ) { Text(window.label, maxLines = 1, overflow = TextOverflow.Ellipsis) }
            }
        }
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            // selected is captured during composition and used by both the click handler and the
            // content description. The set itself is re-read from sectionsState at click time.
            DirectScanReportSection.entries.forEach { section ->
                val selected = section in sectionsState.value
                TextButton(
                    {
                        // At least one section always stays selected.
                        val sections = sectionsState.value
                        // Example with sections {A, B}: tapping selected A gives {B}. With {A},
                        // tapping selected A hits the else branch and the set stays {A}. Tapping
                        // unselected C on {A} gives {A, C}.
                        val updated = when {
                            selected && sections.size > 1 -> sections - section
                            !selected -> sections + section
                            else -> sections
                        }
                        // The preset is not carried over; it is recomputed by
                        // DirectScanReportPreferences.presetFor from the updated set. A manual
                        // toggle can therefore change which preset is marked as selected.
                        applyReportSettings(
                            presetState = presetState,
                            sectionsState = sectionsState,
                            scopeState = scopeState,
                            periodWindowState = periodWindowState,
                            preferences = preferences,
                            settings = DirectScanReportSettings(
                                preset = DirectScanReportPreferences.presetFor(updated),
                                sections = updated,
                                scope = scopeState.value,
                                periodWindow = periodWindowState.value
                            )
                        )
                    },
                    Modifier.semantics {
                        // Unlike the other rows, this description has both a selected and an
                        // unselected suffix.
                        contentDescription = "报告内容：${section.label}${if (selected) "，已选择" else "，未选择"}"
                    }
                ) { Text(section.label, maxLines = 1, overflow = TextOverflow.Ellipsis) }
            }
        }
        // The output format is kept apart from the report settings. These buttons assign jsonState
        // directly and never call applyReportSettings, so the choice does not go through the
        // preferences passed to it.
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            // The check mark prefix shows the current format, since the label is rebuilt from
            // jsonState on recomposition.
            TextButton(onClick = { jsonState.value = false }) { Text(if (!jsonState.value) "✓ 文本" else "文本", maxLines = 1) }
            TextButton(onClick = { jsonState.value = true }) { Text(if (jsonState.value) "✓ JSON" else "JSON", maxLines = 1) }
        }
        // A fixed note in the muted colour, shown under the controls regardless of any state.
        Text("汇总仅使用时间线完整的扫描记录；样本不足 3 条时只作描述性参考。无响应不代表设备离线。", color = LocalGatherMuted.current, fontSize = 10.sp)
    }
}
