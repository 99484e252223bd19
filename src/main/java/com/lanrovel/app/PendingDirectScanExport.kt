/*
 * Holds a prepared scan export: its preview, its payload text, and whether it is JSON.
 */
package com.lanrovel.app

data class PendingDirectScanExport(
    val preview: DirectScanExportPreview,
    val payload: String,
    val json: Boolean,
)
