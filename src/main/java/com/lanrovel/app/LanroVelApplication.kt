/*
 * Installs a process-wide crash handler at startup that records crash details to a file in
 * noBackupFilesDir and then defers to the previously installed handler.
 */
package com.lanrovel.app

import android.app.Application
import android.os.Build
import java.io.File

class LanroVelApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        val store = CrashDiagnosticsStore(File(noBackupFilesDir, "crash-diagnostics.txt"))
        // The environment text is rendered once here, so the handler does no package lookup while
        // crashing; a failed version lookup passes null.
        val environment = CrashEnvironmentPolicy.render(
            appVersion = runCatching {
                packageManager.getPackageInfo(packageName, 0).versionName
            }.getOrNull(),
            androidVersion = Build.VERSION.RELEASE,
            androidApi = Build.VERSION.SDK_INT,
        )
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                store.record(
                    throwable = throwable,
                    timestampMillis = System.currentTimeMillis(),
                    environment = environment,
                    threadName = thread.name,
                )
            }
            // With no previous handler, it kills its own process, with exitProcess(10) as a
            // fallback.
            previous?.uncaughtException(thread, throwable) ?: run {
                runCatching {
                    android.os.Process.killProcess(android.os.Process.myPid())
                    kotlin.system.exitProcess(10)
                }
            }
        }
    }
}
