/*
 * Verifies a downloaded file against an update candidate via UpdateInstaller.verify with the
 * model's context.
 */
package com.lanrovel.app

import java.io.File

internal class HomeModelVerification(
    private val model: HomeModel,
    private val file: File,
    private val candidate: UpdateCandidate,
) {
    suspend operator fun invoke(): UpdateArtifactVerification =
        UpdateInstaller.verify(model.context, file, candidate)
}
