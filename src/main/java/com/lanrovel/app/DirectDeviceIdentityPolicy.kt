/*
 * Grades how likely two discovered device records describe the same device, and builds
 * deduplication and ambiguity counts on that grade. confidence first checks for a matching id that
 * both records confirm, then for a shared private IP refined by host name and category.
 * shouldDeduplicate merges only the confirmed grades, and unknownSameIpGroups counts address
 * groups that stay ambiguous.
 */
package com.lanrovel.app

import java.util.Locale

internal object DirectDeviceIdentityPolicy {
    fun confidence(
        first: DirectDeviceRecord,
        second: DirectDeviceRecord,
    ): DirectIdentityConfidence = when {
        // Both records must carry identity evidence; a matching id without it falls through to the
        // address check.
        first.id == second.id && first.identityConfirmed && second.identityConfirmed ->
            DirectIdentityConfidence.CONFIRMED_ID
        DirectProtocol.isPrivateAddress(first.ip) && first.ip == second.ip -> {
            // Host names compare ignoring case and trailing dots, so "Printer.local." matches
            // "printer.local"; blank names count as missing.
            val firstHost = first.hostName?.trimEnd('.')?.lowercase(Locale.ROOT)?.takeIf(String::isNotBlank)
            val secondHost = second.hostName?.trimEnd('.')?.lowercase(Locale.ROOT)?.takeIf(String::isNotBlank)
            // The non-null check keeps two records that both lack a host name at UNKNOWN_SAME_IP.
            if (firstHost != null && firstHost == secondHost && first.category == second.category) {
                DirectIdentityConfidence.CONFIRMED_HOSTNAME
            } else {
                DirectIdentityConfidence.UNKNOWN_SAME_IP
            }
        }
        else -> DirectIdentityConfidence.UNRELATED
    }

    fun shouldDeduplicate(first: DirectDeviceRecord, second: DirectDeviceRecord): Boolean =
        when (confidence(first, second)) {
            DirectIdentityConfidence.CONFIRMED_ID,
            DirectIdentityConfidence.CONFIRMED_HOSTNAME,
            -> true
            DirectIdentityConfidence.UNKNOWN_SAME_IP,
            DirectIdentityConfidence.UNRELATED,
            -> false
        }

    fun unknownSameIpGroups(records: Collection<DirectDeviceRecord>): Int = records
        .filter { DirectProtocol.isPrivateAddress(it.ip) }
        .groupBy { it.ip to it.category }
        .values
        .count { group ->
            group.size > 1 &&
                group.any { first ->
                    group.any { second ->
                        first !== second &&
                            confidence(first, second) ==
                            DirectIdentityConfidence.UNKNOWN_SAME_IP
                    }
                }
        }
}
