package com.lanrovel.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Text of the error snackbar; the snackbar supplies its colours.
 */
@Composable
internal fun ErrorMessage(text: String) {
    Text(text)
}
