package com.lanrovel.app

// A unicast SSDP reply: the replying address and its optional headers.
data class SsdpReply(
    val sourceIp: String,
    val location: String?,
    val usn: String?,
    val server: String?,
    val searchTarget: String?,
)
