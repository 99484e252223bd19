/*
 * Holds the user-facing change message and whether the direct scan must stop.
 */
package com.lanrovel.app

data class LanTransportTransition(val message: String, val stopDirectScan: Boolean)
