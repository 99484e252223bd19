package com.lanrovel.app

/**
 * Reads the stored scan history view fields. Each field falls back on its own, so one unknown
 * value does not throw away the others.
 */
internal object DirectScanHistoryViewPreferencePolicy {
    /**
     * Null or unrecognised values fall back to UiState's defaults: every filter ALL, newest
     * first, chronological order. Enum fields are stored by constant name, newestFirst as
     * "true" or "false".
     */
    fun decode(
        filter: String?,
        newestFirst: String?,
        protocolFilter: String?,
        timelineFilter: String?,
        qualityOrder: String?,
    ): DirectScanHistoryViewPreferences = DirectScanHistoryViewPreferences(
        filter = DirectScanHistoryFilter.entries.firstOrNull { it.name == filter }
            ?: DirectScanHistoryFilter.ALL,
        // Only an exact "false" turns the order round; anything else keeps newest first.
        newestFirst = newestFirst != "false",
        protocolFilter = DirectScanProtocolFilter.entries.firstOrNull { it.name == protocolFilter }
            ?: DirectScanProtocolFilter.ALL,
        timelineFilter = DirectScanTimelineCompletenessFilter.entries.firstOrNull { it.name == timelineFilter }
            ?: DirectScanTimelineCompletenessFilter.ALL,
        qualityOrder = DirectScanTimelineQualityOrder.entries.firstOrNull { it.name == qualityOrder }
            ?: DirectScanTimelineQualityOrder.CHRONOLOGICAL,
    )
}
