/*
 * Turns the security module's snapshot of the current process into report fields. It binds the
 * module on first use when an app context is given. started is set before start runs and a failing
 * start is swallowed, so a failed bind is not retried and snapshots still proceed.
 */
package com.yy.myuko.feature.riskcollector.binding

import android.content.Context
import android.os.Process
import com.yy.myuko.feature.riskcollector.SecureSignalProvider
import com.yy.myuko.feature.secure.Secure

/**
 * 安全模块（[Secure]）对本进程的快照，转为报告用的扁平字段；未读到的信号不出现。有 [appContext] 时首次快照前
 * 先以它绑定模块。
 */
class SecureSnapshotSignalProvider(
    private val secure: Secure,
    private val appContext: Context? = null,
) : SecureSignalProvider {
    @Volatile private var started = false

    override fun snapshot(): Map<String, String> {
        val context = appContext
        if (!started && context != null) {
            started = true
            runCatching { secure.start(context) }
        }
        // Asks for this process's own pid with border 0.
        val snapshot = secure.snapshot(Process.myPid(), 0)
        return buildMap {
            // "secure" is always present as "ok" or "unavailable". The other keys appear only for
            // non-null signals: booleans as "true"/"false", signatureCheck as a decimal number.
            put("secure", snapshot.reportLabel)
            snapshot.va?.let { put("va", it.toString()) }
            snapshot.magisk?.let { put("magisk", it.toString()) }
            snapshot.frida?.let { put("frida", it.toString()) }
            snapshot.xposed?.let { put("xposed", it.toString()) }
            snapshot.magiskFile?.let { put("magisk_file", it.toString()) }
            snapshot.signatureCheck?.let { put("signature_check", it.toString()) }
            snapshot.libcCrc?.let { put("libc_crc", it.toString()) }
        }
    }
}
