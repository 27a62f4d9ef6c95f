package com.welsaro.screenlock

import android.app.ActivityManager
import android.app.backup.BackupAgent
import android.app.backup.BackupDataInput
import android.app.backup.BackupDataOutput
import android.content.Context
import android.os.ParcelFileDescriptor
import android.os.Process

import com.welsaro.screenlock.util.AppSettings
import com.welsaro.screenlock.util.Logger

/**
 * Backup agent that marks the app state after a restore and ends the app's process
 * once the agent is destroyed.
 */
class AppBackupAgent : BackupAgent() {
    /**
     * Set only in onRestoreFinished, so onDestroy ends the process only after a restore and never
     * after a plain backup.
     */
    private var restored = false
    private val tag = AppBackupAgent::class.java.simpleName

    /**
     * Only logs the call.
     */
    override fun onBackup(oldState: ParcelFileDescriptor?, data: BackupDataOutput?, newState: ParcelFileDescriptor?) {
        Logger.logDebug(tag, "onBackup")
    }

    override fun onDestroy() {
        super.onDestroy()
        Logger.logDebug(tag, "onDestroy")
        if (restored) {
            // After a restore, kill this app's process if it is the first running process.
            val manager = this.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val procList = manager.runningAppProcesses
            // Only the first entry of the list is checked; if another process is listed first,
            // nothing is killed.
            if (procList.isNotEmpty() && procList[0].processName == packageName) {
                Logger.logDebug(tag, "killProcess ${procList[0].processName}")
                Process.killProcess(procList[0].pid)
            }
        }
    }

    /**
     * Only logs the call.
     */
    override fun onRestore(data: BackupDataInput?, appVersionCode: Int, newState: ParcelFileDescriptor?) {
        Logger.logDebug(tag, "onRestore")
    }

    /**
     * Calls [AppAccessibilityService.setNormalDisabled] and [AppSettings.setAppAutoBackup]
     * and remembers that a restore took place.
     */
    override fun onRestoreFinished() {
        super.onRestoreFinished()
        Logger.logDebug(tag, "onRestoreFinished")
        AppAccessibilityService.setNormalDisabled(this, true)
        AppSettings.getInstance().setAppAutoBackup(true)
        // Set after both settings are written, so they are already stored when onDestroy may kill
        // the process.
        restored = true
    }
}
