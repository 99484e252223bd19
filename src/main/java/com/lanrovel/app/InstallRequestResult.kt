/*
 * Result of an install request: launched, or permission still needed.
 */
package com.lanrovel.app

sealed interface InstallRequestResult {
    data object Launched : InstallRequestResult
    data object PermissionRequired : InstallRequestResult
}
