/*
 * Immutable snapshot of what an export will contain, shown for confirmation before the export
 * runs.
 */
package com.lanrovel.app

data class DirectScanExportPreview(
    val action: DirectScanExportAction,
    val scopeLabel: String,
    val includedRecords: Int,
    val unknownTimelines: Int,
    val formatLabel: String,
    val selectedSections: List<String>,
    val payloadBytes: Int,
)
