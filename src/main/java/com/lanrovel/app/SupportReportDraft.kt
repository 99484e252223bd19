package com.lanrovel.app

// A generated support report with the sections it covers, its creation and
// expiry timestamps, and its format.
data class SupportReportDraft(
    val report: String,
    val sections: Set<DeviceHealthSection>,
    val createdAtMs: Long,
    val expiresAtMs: Long,
    val format: SupportReportFormat = SupportReportFormat.TEXT,
)
