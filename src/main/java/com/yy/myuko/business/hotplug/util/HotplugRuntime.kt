package com.yy.myuko.business.hotplug.util

import android.content.Context
import androidx.lifecycle.Lifecycle
import com.tencent.tinker.lib.tinker.TinkerInstaller
import com.yy.myuko.business.hotplug.model.DownloadMode
import com.yy.myuko.business.hotplug.model.PatchCheckRequest
import com.yy.myuko.core.system.lifecycle.platformLifecycleOwner
import com.yy.myuko.feature.deviceinfo.createDeviceProvider
import kotlinx.coroutines.flow.first
import kotlinx.io.files.Path

/** Whether an interrupted hot-update download keeps its task directory and resumes next time. */
const val hotplugDownloadResume: Boolean = true

/** Starts Tinker's patch synthesis and clears installed patches. */
class HotplugApplier {
    /** Hands the patch file at [patchFilePath] to Tinker; the outcome arrives as patch/load events. */
    fun apply(patchFilePath: String, context: Context) {
        TinkerInstaller.onReceiveUpgradePatch(context, patchFilePath)
    }

    /** Applies the downloaded patch of package [patchId] (`patch_<id>.apk` in the hotplug cache). */
    fun applyPatch(context: Context, patchId: String) {
        apply(Path(context.getHotplugCacheDir().path, "patch_$patchId.apk").toString(), context)
    }

    /** Removes the installed patch; the base package runs from the next start. */
    fun cleanPatch(context: Context) {
        TinkerInstaller.cleanPatch(context)
    }
}

/** Whether the app is in the foreground, and a wait for it. */
interface AppForegroundGate {
    fun isForeground(): Boolean

    suspend fun awaitForeground()
}

/** The gate over the process lifecycle: foreground while any activity is started. */
fun platformAppForegroundGate(): AppForegroundGate = object : AppForegroundGate {
    private val lifecycle get() = platformLifecycleOwner.lifecycle

    override fun isForeground(): Boolean = lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

    override suspend fun awaitForeground() {
        lifecycle.currentStateFlow.first { it.isAtLeast(Lifecycle.State.STARTED) }
    }
}

/** The device fields a patch check carries in its context. */
private const val DEVICE_CONTEXT_CHANNEL = "channel"

/**
 * The check request of this install: device id, base version, loaded patch version, the patch
 * resource key [resourceKey] and the device fields (brand, model, OS and app version, channel).
 */
suspend fun Context.patchCheckRequest(resourceKey: String): PatchCheckRequest {
    val device = createDeviceProvider(this, getHotplugVersion())
    return PatchCheckRequest(
        deviceId = device.awaitDeviceId(),
        baseVersion = device.appVersion,
        patchVersion = getHotplugVersion().takeIf { it.isNotBlank() },
        patchResourceKey = resourceKey,
        downloadMode = DownloadMode.Fetch,
        context = buildMap {
            put("brand", android.os.Build.BRAND.orEmpty())
            put("model", device.deviceModel)
            put("osVersion", device.osVersion)
            put("appVersion", device.appVersion)
            put(DEVICE_CONTEXT_CHANNEL, getAppChannel(this@patchCheckRequest))
        },
    )
}
