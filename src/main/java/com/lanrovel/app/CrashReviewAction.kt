package com.lanrovel.app

/**
 * What the user can do with a pending crash report; CrashReviewPolicy.reduce applies it.
 */
internal enum class CrashReviewAction {
    /** Opens the report dialog. */
    REVIEW_NOW,

    /** Closes the dialog; the report stays pending, so the banner stays too. */
    DISMISS,

    /** Drops the report from the state; deleting the stored file is the caller's part. */
    CLEAR,
}
