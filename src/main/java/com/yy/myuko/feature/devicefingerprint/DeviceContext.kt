package com.yy.myuko.feature.devicefingerprint

import com.yy.myuko.feature.deviceinfo.DeviceProvider
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The device and app facts a fingerprint carries (short keys, as sent). */
@Serializable
data class DeviceContext(
    @SerialName("did") val did: String,
    @SerialName("pf") val pf: String,
    @SerialName("os") val os: String,
    @SerialName("osv") val osv: String,
    @SerialName("dm") val dm: String,
    @SerialName("dn") val dn: String,
    @SerialName("dt") val dt: Int,
    @SerialName("pkg") val pkg: String,
    @SerialName("av") val av: String,
    @SerialName("avc") val avc: Long,
    @SerialName("hv") val hv: String,
    @SerialName("asig") val asig: String,
    @SerialName("lang") val lang: String,
    @SerialName("tz") val tz: String,
    @SerialName("sw") val sw: Int,
    @SerialName("sh") val sh: Int,
    @SerialName("net") val net: String,
    /** Special-edition build flag. */
    @SerialName("se") val se: Boolean = false,
)

/** A fingerprint step failed (the cause says which). */
class DeviceFingerprintException(message: String, cause: Throwable? = null) : Exception(message, cause)

/** Builds the [DeviceContext] of this device from [deviceProvider]. */
class DeviceContextBuilder(
    private val deviceProvider: DeviceProvider,
    private val specialEdition: Boolean,
) {
    /** With the device id known so far (blank until it was resolved). */
    fun build(): DeviceContext = build(runCatching { deviceProvider.deviceId }.getOrDefault(""))

    /** Waits up to [timeoutMs] for the device id first (0: as long as it takes). */
    suspend fun buildAwaitingDeviceId(timeoutMs: Long): DeviceContext {
        val id = if (timeoutMs > 0) {
            withTimeoutOrNull(timeoutMs) { deviceProvider.awaitDeviceId() }
        } else {
            deviceProvider.awaitDeviceId()
        }
        return build(id ?: deviceProvider.deviceId)
    }

    private fun build(deviceId: String): DeviceContext = with(deviceProvider) {
        DeviceContext(
            did = deviceId,
            pf = platform,
            os = os,
            osv = osVersion,
            dm = deviceModel,
            dn = deviceName,
            dt = deviceType,
            pkg = packageName,
            av = appVersion,
            avc = appVersionCode,
            hv = hotplugVersion,
            asig = appSignatureSha256,
            lang = language,
            tz = timeZone,
            sw = screenWidth,
            sh = screenHeight,
            net = networkType,
            se = specialEdition,
        )
    }
}
