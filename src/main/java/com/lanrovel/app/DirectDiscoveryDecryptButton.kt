/*
 * Renders the decrypt button, which validates the typed password and then starts runCryptoJob on
 * the Default dispatcher with a char-array copy of it. The shared cryptoInProgress flag is set
 * before launch, which disables this button and the password field while the job runs, and the
 * copy is zeroed when the job completes.
 */
package com.lanrovel.app

import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
internal fun DirectDiscoveryDecryptButton(model: HomeModel, scope: CoroutineScope, encryptedBackup: String?, uiState: UiState, transferViewModel: HistoryBackupTransferViewModel, cryptoInProgress: MutableState<Boolean>, importPassword: MutableState<String>) {
    Button(
        onClick = {
            when {
                importPassword.value.isEmpty() -> model.showError("请输入备份密码。")
                // Length is counted in UTF-16 chars, so an 11-char password is rejected here and a
                // 12-char one goes on to decryption.
                importPassword.value.length < DirectScanHistoryEncryptedBackup.MIN_PASSWORD_LENGTH -> {
                    model.showError("备份密码至少需要 12 个字符。")
                }
                else -> {
                    val secret = importPassword.value.toCharArray()
                    // Clearing the field before launching leaves the secret only in the char array
                    // handed to the job.
                    importPassword.value = ""
                    cryptoInProgress.value = true
                    val job = scope.launch(Dispatchers.Default) {
                        runCryptoJob(
                            encryptedBackup = encryptedBackup,
                            secret = secret,
                            uiState = uiState,
                            transferViewModel = transferViewModel,
                            model = model,
                            cryptoInProgress = cryptoInProgress,
                        )
                    }
                    // Wipe the password copy once the crypto job has finished.
                    job.invokeOnCompletion { secret.fill('\u0000') }
                }
            }
        },
        enabled = !cryptoInProgress.value,
        content = { DirectDiscoveryDecryptLabel(cryptoInProgress = cryptoInProgress) },
    )
}
