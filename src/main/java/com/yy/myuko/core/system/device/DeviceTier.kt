package com.yy.myuko.core.system.device

import android.app.ActivityManager
import android.content.Context
import java.io.File

/** Performance class of the device. */
enum class DeviceTier(val logName: String) { LOW("low"), MID("mid"), HIGH("high") }

/** Hardware facts the tier is computed from. */
data class DeviceSpec(
    val totalMemBytes: Long,
    val isLowRamDevice: Boolean,
    val cpuCores: Int,
    /** Highest CPU clock over all cores, or null when it cannot be read. */
    val maxCpuFreqKhz: Long?,
    private val processIs64Bit: Boolean?,
) {
    /** Whether this process runs 64-bit code; null when unknown. */
    fun is64BitProcess(): Boolean? = processIs64Bit

    /**
     * Low-RAM devices, under 3 GB or with at most 4 cores are LOW; 6 GB and 8 cores or more are
     * HIGH; the rest MID.
     */
    fun tier(): DeviceTier = when {
        isLowRamDevice || totalMemBytes < 3L * GB || cpuCores <= 4 -> DeviceTier.LOW
        totalMemBytes >= 6L * GB && cpuCores >= 8 -> DeviceTier.HIGH
        else -> DeviceTier.MID
    }

    private companion object {
        const val GB = 1024L * 1024L * 1024L
    }
}

fun readDeviceSpec(context: Context): DeviceSpec {
    val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val memory = ActivityManager.MemoryInfo().also(am::getMemoryInfo)
    val cores = Runtime.getRuntime().availableProcessors()
    val maxFreq = (0 until cores).mapNotNull { cpu ->
        runCatching {
            File("/sys/devices/system/cpu/cpu$cpu/cpufreq/cpuinfo_max_freq").readText().trim().toLong()
        }.getOrNull()
    }.maxOrNull()
    return DeviceSpec(
        totalMemBytes = memory.totalMem,
        isLowRamDevice = am.isLowRamDevice,
        cpuCores = cores,
        maxCpuFreqKhz = maxFreq,
        processIs64Bit = runCatching { android.os.Process.is64Bit() }.getOrNull(),
    )
}

/**
 * The tier of this device, once published at startup; MID until then.
 */
object CurrentDeviceTier {
    /** A read of the tier: [resolved] false means the MID default was given. */
    data class Reading(val tier: DeviceTier, val resolved: Boolean)

    @Volatile
    private var tier: DeviceTier? = null

    /** True when the tier came from a debug override rather than the device. */
    @Volatile
    var isOverridden: Boolean = false
        private set

    val isResolved: Boolean
        get() = tier != null

    fun get(): DeviceTier = tier ?: DeviceTier.MID

    /** The tier to use when playback starts. */
    fun forPlaybackStart(): Reading = tier.let { Reading(it ?: DeviceTier.MID, it != null) }

    /**
     * Sets the tier from [override] when given, else from [spec] (MID without one), and returns it.
     */
    fun publish(spec: DeviceSpec?, override: DeviceTier?): DeviceTier {
        val published = override ?: spec?.tier() ?: DeviceTier.MID
        isOverridden = override != null
        tier = published
        return published
    }
}
