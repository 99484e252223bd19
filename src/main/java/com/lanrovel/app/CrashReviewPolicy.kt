package com.lanrovel.app

/**
 * Pure state changes for crash review. A pending report (report != null) is what forces reduced
 * effects: the effects in force are CrashSafeModePolicy.resolve(effectsPreference, report != null),
 * so effectsPreference is never changed here and clearing the report brings the saved choice back.
 */
internal object CrashReviewPolicy {
    fun reduce(state: CrashReviewState, action: CrashReviewAction): CrashReviewState = when (action) {
        // With no report there is nothing to show, so the dialog stays closed.
        CrashReviewAction.REVIEW_NOW -> state.copy(isDialogVisible = state.report != null)
        CrashReviewAction.DISMISS -> state.copy(isDialogVisible = false)
        // The flag is passed explicitly: copy() would keep the old one.
        CrashReviewAction.CLEAR -> state.copy(report = null, isDialogVisible = false)
    }

    /**
     * The banner stays while a report is pending, also after the dialog is dismissed, because
     * effects stay reduced until the report is cleared.
     */
    fun shouldShowRecoveryBanner(state: CrashReviewState): Boolean = state.report != null
}
