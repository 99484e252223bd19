package com.lanrovel.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Text of the network-alert snackbar; the snackbar supplies its colours.
 */
@Composable
internal fun NetworkAlertMessage(text: String) {
    Text(text)
}
