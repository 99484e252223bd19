/*
 * Holds fields read from a UPnP device description, each possibly absent.
 */
package com.lanrovel.app

data class UpnpDescription(
    val name: String?,
    val manufacturer: String?,
    val model: String?,
    val deviceType: String?,
    val switchControlUrl: String?,
    val switchServiceType: String?,
)
