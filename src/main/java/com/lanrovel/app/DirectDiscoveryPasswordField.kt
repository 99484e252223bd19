/*
 * Renders the password prompt for an encrypted backup: an explanatory note, a masked single-line
 * field and, while decryption runs, a progress bar. The field and the bar read the same
 * cryptoInProgress state that the decrypt and clear buttons use, so input is locked while the job
 * runs.
 */
package com.lanrovel.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

@Composable
internal fun DirectDiscoveryPasswordField(importPassword: MutableState<String>, cryptoInProgress: MutableState<Boolean>) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The 12-character minimum stated here must match the check in
        // DirectDiscoveryDecryptButton.
        Text("此文件使用密码加密。解密只在本机内存中进行；密码至少 12 个字符。错误密码或文件损坏都不会更改现有历史记录。")
        OutlinedTextField(
            value = importPassword.value,
            onValueChange = { importPassword.value = it.take(DirectScanHistoryEncryptedBackup.MAX_PASSWORD_LENGTH) },
            enabled = !cryptoInProgress.value,
            label = { DirectDiscoveryPasswordLabel() },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
        )
        if (cryptoInProgress.value) {
            // With no progress value given, the bar shows indeterminate motion.
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
    }
}
