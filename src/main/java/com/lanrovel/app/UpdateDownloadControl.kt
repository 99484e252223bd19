/*
 * Lets one thread abort a download running on another by holding the current HTTP connection and a
 * cancelled flag. The downloader attaches each connection, calls checkActive between steps, and
 * detaches when done. cancel disconnects whatever connection is attached.
 */
package com.lanrovel.app

import java.net.HttpURLConnection

internal class UpdateDownloadControl {
    @Volatile
    private var activeConnection: HttpURLConnection? = null

    @Volatile
    @get:JvmName("isCancelled")
    var cancelled: Boolean = false
        private set

    @Synchronized
    @Throws(UpdateDownloadCancelled::class)
    fun attach(connection: HttpURLConnection) {
        activeConnection = connection
        // Covers a cancel that arrives before attach: the new connection is closed at once.
        if (cancelled) {
            connection.disconnect()
            throw UpdateDownloadCancelled()
        }
    }

    @Synchronized
    fun detach(connection: HttpURLConnection) {
        // Clears only a matching connection, so a late detach cannot drop a newer one.
        if (activeConnection === connection) activeConnection = null
    }

    @Synchronized
    fun cancel() {
        // Nothing resets the flag, so a control stays cancelled for good.
        cancelled = true
        activeConnection?.disconnect()
    }

    fun checkActive() {
        if (cancelled) throw UpdateDownloadCancelled()
    }
}
