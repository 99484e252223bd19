/*
 * Lists four levels of confidence in an identity match, with no behavior attached.
 */
package com.lanrovel.app

internal enum class DirectIdentityConfidence {
    CONFIRMED_ID,
    CONFIRMED_HOSTNAME,
    UNKNOWN_SAME_IP,
    UNRELATED
}
