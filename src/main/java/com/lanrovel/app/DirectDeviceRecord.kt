/*
 * Describes one discovered device's network details and identity evidence, and derives an
 * authorization key and a confirmation flag.
 */
package com.lanrovel.app

data class DirectDeviceRecord(
    val id: String,
    val name: String,
    val category: String,
    val ip: String,
    val protocols: Set<String>,
    val hostName: String? = null,
    val manufacturer: String? = null,
    val model: String? = null,
    val detail: String,
    val switchControlUrl: String? = null,
    val switchServiceType: String? = null,
    val identityEvidence: String? = null,
) {
    /**
     * A change to the id, IP, service type or control URL yields a different key; missing values
     * count as empty.
     */
    val authorizationKey: String
        get() = DirectProtocol.stableId(
            "$id|$ip|${switchServiceType.orEmpty()}|${switchControlUrl.orEmpty()}",
        )

    /**
     * Any non-blank evidence counts as confirmed.
     */
    val identityConfirmed: Boolean
        get() = !identityEvidence.isNullOrBlank()
}
