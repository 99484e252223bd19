/*
 * Bundles one release's version, tag, notes and APK asset into an update offer.
 */
package com.lanrovel.app

internal data class UpdateCandidate(
    val version: AppVersion,
    val tag: String,
    val notes: String,
    val apk: ReleaseApk,
)
