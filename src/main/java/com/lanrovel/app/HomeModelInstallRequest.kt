/*
 * Passes the model's context and a verification result to UpdateInstaller.requestInstall and
 * returns its result.
 */
package com.lanrovel.app

internal class HomeModelInstallRequest(
    private val model: HomeModel,
    private val verification: UpdateArtifactVerification,
) {
    suspend operator fun invoke(): InstallRequestResult =
        UpdateInstaller.requestInstall(model.context, verification)
}
