/*
 * Crash report plus effects choice; the dialog defaults to visible when a report exists.
 */
package com.lanrovel.app

public data class CrashReviewState(
    public val report: String?,
    public val effectsPreference: VisualEffectsPreference,
    public val isDialogVisible: Boolean = report != null,
)
