/*
 * Packs report section choices into an integer bitmask and restores full report settings from
 * stored preference values. decode returns defaults for a wrong version or an invalid mask.
 * Otherwise it reconciles the stored preset with the decoded sections, and it falls back field by
 * field when a scope name or period length is unknown.
 */
package com.lanrovel.app

object DirectScanReportPreferences {
    const val VERSION = 1

    private const val ALL_SECTION_BITS = 7

    /**
     * Each section sets bit 1 shl ordinal, so sections at ordinals 0 and 2 encode as 1 or 4 = 5.
     */
    fun encodeSections(sections: Set<DirectScanReportSection>): Int =
        sections.fold(0) { mask, section -> mask or (1 shl section.ordinal) }

    fun decode(
        version: Int?,
        presetName: String?,
        sectionMask: Int?,
        scopeName: String?,
        periodDays: Int?,
    ): DirectScanReportSettings {
        // A mask above 7 has bits outside the three lowest and is rejected as a whole.
        if (version != VERSION || sectionMask == null || sectionMask !in 0..ALL_SECTION_BITS) {
            return DirectScanReportSettings()
        }
        val sections = DirectScanReportSection.entries
            .filter { sectionMask and (1 shl it.ordinal) != 0 }
            .toSet()
        // An empty mask falls back to the default settings.
        if (sections.isEmpty()) return DirectScanReportSettings()

        // A stored non-custom preset is kept only if its sections equal the decoded set. Otherwise
        // the first preset whose sections match is used, or CUSTOM if none match.
        val preset = DirectScanReportPreset.entries
            .firstOrNull { it.name == presetName }
            ?.takeIf { it == DirectScanReportPreset.CUSTOM || it.sections == sections }
            ?: DirectScanReportPreset.entries.firstOrNull {
                it != DirectScanReportPreset.CUSTOM && it.sections == sections
            }
            ?: DirectScanReportPreset.CUSTOM
        val scope = DirectScanReportScope.entries
            .firstOrNull { it.name == scopeName }
            ?: DirectScanReportScope.ALL_RETAINED
        val window = DirectScanPeriodWindow.entries
            .firstOrNull { it.days == periodDays }
            ?: DirectScanPeriodWindow.SEVEN_DAYS
        return DirectScanReportSettings(preset, sections, scope, window)
    }

    fun presetFor(sections: Set<DirectScanReportSection>): DirectScanReportPreset =
        DirectScanReportPreset.entries.firstOrNull {
            it != DirectScanReportPreset.CUSTOM && it.sections == sections
        } ?: DirectScanReportPreset.CUSTOM
}
