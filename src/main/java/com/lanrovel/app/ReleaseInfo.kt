package com.lanrovel.app

// A release with its tag, draft flag, notes and optional APK asset.
data class ReleaseInfo(val tag: String, val draft: Boolean, val notes: String, val apk: ReleaseApk?)
