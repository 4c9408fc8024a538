/*
 * Supplies device, app, locale, display and network facts for the DeviceProvider contract from an
 * Android Context and Build constants. Most getters recompute on every read and wrap platform
 * calls in runCatching, so a failure yields a fixed fallback such as "", "Unknown", 0 or "other"
 * instead of an exception. Device identity goes through the shared DeviceIdentifierState resolver,
 * which receives a fresh AndroidDeviceIdStore on each call.
 */
package com.yy.myuko.feature.deviceinfo

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import java.util.TimeZone

class AndroidDeviceProvider(
    private val context: Context,
    override val hotplugVersion: String,
) : DeviceProvider {

    override val platform: String = "android"

    /**
     * A new OAID resolver, store and hardware fingerprint are built on every call, and the
     * resolver runs them within the shared resolveScope.
     */
    override suspend fun awaitDeviceId(): String =
        DeviceIdentifierState.resolver.resolveWithin(
            scope = DeviceIdentifierState.resolveScope,
            oaidResolver = AndroidOaidResolver(context),
            deviceIdStore = AndroidDeviceIdStore(context),
            hardwareFingerprint = buildHardwareFingerprint(currentHardwareFingerprintInput()),
        )

    /**
     * Any exception while reading the signing certificate yields an empty string.
     */
    override val appSignatureCertDer: String
        get() = runCatching {
            resolveAppSignatureCertDer(context)
        }.getOrDefault("")

    override val appSignatureSha256: String
        get() = runCatching {
            resolveAppSignatureSha256(context)
        }.getOrDefault("")

    override val appVersion: String
        get() = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
        }.getOrDefault("Unknown")

    override val appVersionCode: Long
        get() = runCatching {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // From API 28, longVersionCode is used; older releases only expose the int
            // versionCode, which is widened to Long.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode else packageInfo.versionCode.toLong()
        }.getOrDefault(0L)

    /**
     * Unlike awaitDeviceId, this getter does not suspend and passes only a store to the resolver.
     */
    override val deviceId: String
        get() = DeviceIdentifierState.resolver.currentOrPersisted(AndroidDeviceIdStore(context))

    /**
     * If both parts are empty, the trimmed string is blank and "Unknown" is returned.
     */
    override val deviceModel: String
        get() = "${Build.MANUFACTURER} ${Build.MODEL}".trim().ifBlank { "Unknown" }

    override val deviceName: String
        get() = "${Build.BRAND} ${Build.MODEL}".trim().ifBlank { "Unknown" }

    override val deviceType: Int
        get() {
            val sw = context.resources.configuration.smallestScreenWidthDp
            return when {
                // The television check runs first, so a TV reports 5 even when its smallest width
                // is 600dp or more.
                context.isTelevision() -> 5
                // A smallest width of 600dp, for example, reports 2; 599dp falls through to 1.
                sw >= 600 -> 2
                else -> 1
            }
        }

    override val language: String
        get() {
            val locales = context.resources.configuration.locales
            // The first locale in the configuration list is used, with "en" when the list is
            // empty.
            return if (!locales.isEmpty) locales[0].toLanguageTag() else "en"
        }

    @SuppressLint("MissingPermission")
    override fun networkCarrierSnapshot(carrierFreshness: Boolean): NetworkCarrierSnapshot =
        runCatching {
            // The lazy delegate defers the TelephonyManager lookup until a provider lambda first
            // reads tm, and all three lambdas then share that one instance.
            val tm: TelephonyManager? by lazy { dataSubscriptionTelephonyManager(context) }
            buildNetworkCarrierSnapshot(
                detectActiveTransport(context),
                carrierFreshness = carrierFreshness,
                networkGenerationProvider = { cellularGenerationOf(tm?.dataNetworkType) },
                simOperatorProvider = { tm?.simOperator },
                networkOperatorProvider = { tm?.networkOperator },
            )
        }.getOrDefault(NetworkCarrierSnapshot(net = "other"))

    override val networkType: String
        get() = runCatching {
            context.detectNetworkType()
        }.getOrDefault("other")

    override val os: String
        get() = if (context.isTelevision()) "AndroidTV" else "Android"

    /**
     * A null or blank release string both map to "Unknown".
     */
    override val osVersion: String
        get() = Build.VERSION.RELEASE?.ifBlank { "Unknown" } ?: "Unknown"

    override val packageName: String
        get() = context.packageName

    override val screenHeight: Int
        get() = context.resources.displayMetrics.heightPixels

    override val screenWidth: Int
        get() = context.resources.displayMetrics.widthPixels

    /**
     * A blank default time-zone ID falls back to "UTC".
     */
    override val timeZone: String
        get() = TimeZone.getDefault().id.ifBlank { "UTC" }
}
