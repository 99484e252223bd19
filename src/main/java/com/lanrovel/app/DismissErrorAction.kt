package com.lanrovel.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * Action of the error snackbar: clears the message, which removes the snackbar.
 */
@Composable
internal fun DismissErrorAction(model: HomeModel) {
    TextButton(onClick = { model.dismissError() }) { Text("关闭") }
}
