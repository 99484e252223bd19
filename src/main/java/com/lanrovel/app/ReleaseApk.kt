package com.lanrovel.app

// A downloadable APK asset of a release; the digest may be absent.
data class ReleaseApk(val id: Long, val name: String, val size: Long, val digest: String?)
