package com.lanrovel.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

// SharedPreferences keys of the direct-scan report settings. Whatever restores the card's states
// at start reads these keys and passes them to DirectScanReportPreferences.decode.
internal const val REPORT_SETTINGS_VERSION_KEY = "direct_scan_report_version"
internal const val REPORT_SETTINGS_PRESET_KEY = "direct_scan_report_preset"
internal const val REPORT_SETTINGS_SECTIONS_KEY = "direct_scan_report_sections"
internal const val REPORT_SETTINGS_SCOPE_KEY = "direct_scan_report_scope"
internal const val REPORT_SETTINGS_PERIOD_DAYS_KEY = "direct_scan_report_period_days"

/**
 * Sets the report card's four states from settings and keeps them for the next start. settings
 * first pass through DirectScanReportPreferences' own encode and decode, so the states hold
 * exactly what a restart reads back: a preset whose sections do not match becomes the matching
 * preset or CUSTOM, and an empty section set falls back to the defaults.
 */
internal fun applyReportSettings(
    presetState: MutableState<DirectScanReportPreset>,
    sectionsState: MutableState<Set<DirectScanReportSection>>,
    scopeState: MutableState<DirectScanReportScope>,
    periodWindowState: MutableState<DirectScanPeriodWindow>,
    preferences: SharedPreferences,
    settings: DirectScanReportSettings,
) {
    val normalized = DirectScanReportPreferences.decode(
        version = DirectScanReportPreferences.VERSION,
        presetName = settings.preset.name,
        sectionMask = DirectScanReportPreferences.encodeSections(settings.sections),
        scopeName = settings.scope.name,
        periodDays = settings.periodWindow.days,
    )
    // State changes first so the card updates at once; apply() writes to disk asynchronously.
    presetState.value = normalized.preset
    sectionsState.value = normalized.sections
    scopeState.value = normalized.scope
    periodWindowState.value = normalized.periodWindow
    preferences.edit()
        .putInt(REPORT_SETTINGS_VERSION_KEY, DirectScanReportPreferences.VERSION)
        .putString(REPORT_SETTINGS_PRESET_KEY, normalized.preset.name)
        .putInt(REPORT_SETTINGS_SECTIONS_KEY, DirectScanReportPreferences.encodeSections(normalized.sections))
        .putString(REPORT_SETTINGS_SCOPE_KEY, normalized.scope.name)
        .putInt(REPORT_SETTINGS_PERIOD_DAYS_KEY, normalized.periodWindow.days)
        .apply()
}
