package com.lanrovel.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Label of the backup password field.
 */
@Composable
internal fun DirectDiscoveryPasswordLabel() {
    Text("备份密码")
}
