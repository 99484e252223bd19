package com.lanrovel.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * Action of the network-alert snackbar: clears the message, which removes the snackbar.
 */
@Composable
internal fun DismissNetworkAlertAction(model: HomeModel) {
    TextButton(onClick = { model.dismissNetworkAlert() }) { Text("关闭") }
}
