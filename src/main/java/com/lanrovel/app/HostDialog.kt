package com.lanrovel.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * Takes the home server by hand when discovery finds nothing: host, port and the SHA-256
 * fingerprint of its certificate, which the connection is then pinned to. HomeModel validates
 * and saves; a rejected entry keeps the dialog open with the reason shown inline.
 */
@Composable
internal fun HostDialog(model: HomeModel, onDismiss: () -> Unit) {
    // Starts from the saved server, so correcting one field does not mean retyping the others.
    val server = model.state.server
    var host by rememberSaveable { mutableStateOf(server?.host ?: "") }
    var port by rememberSaveable { mutableStateOf(server?.port?.toString() ?: "8765") }
    var fingerprint by rememberSaveable { mutableStateOf(server?.fingerprint ?: "") }
    var problem by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("连接家庭服务器") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("未能自动发现服务器时，请输入服务器显示的地址和证书指纹。", style = MaterialTheme.typography.bodySmall)
                OutlinedTextField(host, { host = it }, label = { Text("主机 IP") }, singleLine = true)
                OutlinedTextField(
                    port,
                    { port = it },
                    label = { Text("端口") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                OutlinedTextField(fingerprint, { fingerprint = it }, label = { Text("证书 SHA-256 指纹") })
                problem?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                if (model.saveManualServer(host, port, fingerprint)) {
                    onDismiss()
                } else {
                    // The model's reason goes into the dialog instead of a snackbar hidden
                    // behind it.
                    problem = model.state.error
                    model.dismissError()
                }
            }) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}
