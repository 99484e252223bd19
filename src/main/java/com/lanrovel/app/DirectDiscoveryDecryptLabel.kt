package com.lanrovel.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Content of the decrypt button. The text changes while the job runs, since decryption takes a
 * few seconds and the disabled button alone does not say why.
 */
@Composable
internal fun DirectDiscoveryDecryptLabel(cryptoInProgress: MutableState<Boolean>) {
    Text(if (cryptoInProgress.value) "解密中…" else "解密并预览")
}
