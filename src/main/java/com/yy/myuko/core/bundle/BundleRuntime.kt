package com.yy.myuko.core.bundle

import android.content.Context
import android.os.Build
import com.yy.myuko.core.platform.MyukoBuildConfig
import java.io.File

/** Host API version this shell offers to bundles (see [HostApiVersion]). */
internal const val HOST_API = "0.3"

/** Native ABI version the shell's handshake expects. */
internal const val NATIVE_ABI = 1

/**
 * The bundle-runtime switch of this install, kept in the files directory.
 */
object BundleRuntimeSwitches {
    fun switchFile(context: Context): File = File(context.filesDir, "n27/switch.json")

    /** Identity of the running shell. */
    fun shellStamp(context: Context): ShellStamp = ShellStamp(
        versionCode = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
        }.getOrDefault(0L),
        hostApi = HOST_API,
        nativeAbi = NATIVE_ABI,
        abis = runCatching { Build.SUPPORTED_ABIS.toList() }.getOrDefault(emptyList()),
    )

    /** Applies the remote switch value [remote]; true when the switch file was rewritten. */
    fun applyRemote(context: Context, remote: String?): Boolean =
        BundleRuntimeSwitchFile.applyRemoteRaw(switchFile(context), remote, shellStamp(context).key())
}

/**
 * Boot side of the bundle runtime: at launch it reads the runtime switch and the slot record and
 * reports what it found as bundle events; the host activity reports its milestones.
 */
object BundleRuntime {
    @Volatile
    private var report: (event: String, attrs: Map<String, Any?>) -> Unit = { _, _ -> }

    /** [slotsDir] holds the slot record (the files directory's `n27` folder when null). */
    fun onLaunch(context: Context, slotsDir: File?, report: (event: String, attrs: Map<String, Any?>) -> Unit) {
        this.report = report
        val dir = slotsDir ?: File(context.filesDir, "n27")
        if (!BundleRuntimeSwitchFile.enabledOnBoot(BundleRuntimeSwitches.switchFile(context))) {
            report("bundle.launch", mapOf("state" to "switch_off"))
            return
        }
        val record = runCatching { SlotRecordFile(File(dir, "slot.json")).read() }
        val active = record.getOrNull()?.active
        report(
            "bundle.launch",
            mapOf(
                "state" to when {
                    record.isFailure -> "record_unreadable"
                    active == null -> "no_bundle"
                    else -> "bundle_present"
                },
                "version" to active?.bundleVersion,
                "shell" to BundleRuntimeSwitches.shellStamp(context).key(),
            ),
        )
    }

    fun onHostActivityCreated() = report("bundle.host_created", emptyMap())

    fun onFirstFrame() = report("bundle.first_frame", emptyMap())
}

/**
 * Installs a probe bundle when the build asks for it: only real-probe builds do.
 */
object BundleProbeInstall {
    /** Returns whether a probe install was started; never in builds that are not probe builds. */
    fun startIfRequested(context: Context, slotsDir: File?): Boolean {
        if (!MyukoBuildConfig.realProbeBuild) return false
        BundleEventQueue.shared.event("bundle.probe_install", mapOf("slots" to (slotsDir ?: File(context.filesDir, "n27")).path))
        return false
    }
}
