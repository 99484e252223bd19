/*
 * Thrown to abort an APK download once its UpdateDownloadControl has been cancelled.
 */
package com.lanrovel.app

internal class UpdateDownloadCancelled : Exception("APK download cancelled")
