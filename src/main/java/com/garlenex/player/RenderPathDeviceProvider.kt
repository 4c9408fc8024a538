package com.garlenex.player

import android.os.Build
import com.garlenex.player.GarlenexPlayer.Companion.RenderPathDevice
import kotlin.jvm.functions.Function0

/**
 * Snapshot Build.* on the calling thread. SOC_MODEL is API 31+; it is read only
 * there, and any Throwable while reading it yields null.
 */
internal object RenderPathDeviceProvider : Function0<RenderPathDevice> {
    /**
     * Each call reads the Build fields afresh. No snapshot is cached between calls.
     */
    override operator fun invoke(): RenderPathDevice = RenderPathDevice(
            Build.MODEL,
            Build.DEVICE,
            if (Build.VERSION.SDK_INT >= 31) runCatching { Build.SOC_MODEL }.getOrNull() else null,
            Build.VERSION.SDK_INT,
        )
}
