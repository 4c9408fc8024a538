/*
 * Android helpers that gather raw device facts: the OAID handed over elsewhere, Build fields
 * joined into a hardware fingerprint, the app's signing certificate as Base64 or SHA-256 hex, TV
 * mode, and the active network's transport and cellular generation. Network detection reads the
 * transport first and consults telephony only on cellular, falling back to "cellular" when the
 * generation is unknown or its read throws.
 */
package com.yy.myuko.feature.deviceinfo

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import java.security.MessageDigest
import java.util.Base64

/** The OAID handed over through [DeviceIdentifierState.oaidResult]; null while nobody supplies one. */
internal class AndroidOaidResolver(private val context: Context) : OaidResolver {
    /**
     * Returns null at once when oaidResult is null; otherwise suspends on its await, which
     * DeviceIdResolver bounds with its OAID timeout.
     */
    override suspend fun resolve(): String? = DeviceIdentifierState.oaidResult?.await()
}

internal fun currentHardwareFingerprintInput(): HardwareFingerprintInput =
    HardwareFingerprintInput(
        board = Build.BOARD.orEmpty(),
        brand = Build.BRAND.orEmpty(),
        device = Build.DEVICE.orEmpty(),
        hardware = Build.HARDWARE.orEmpty(),
        manufacturer = Build.MANUFACTURER.orEmpty(),
        model = Build.MODEL.orEmpty(),
        product = Build.PRODUCT.orEmpty(),
    )

/**
 * Fields are joined with '|' in a fixed order and null Build fields were turned into empty
 * strings, so seven empty fields give "||||||"; changing the order or separator changes the id
 * derived for devices without a persisted record.
 */
internal fun buildHardwareFingerprint(input: HardwareFingerprintInput): String =
    with(input) { listOf(board, brand, device, hardware, manufacturer, model, product) }.joinToString("|")

@Suppress("DEPRECATION")
private fun signingCertificate(context: Context): ByteArray? {
    val pm = context.packageManager
    // API 28 and up read apkContentsSigners from the signing info; older versions use the
    // deprecated signatures field, hence the suppression on the function.
    val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo?.apkContentsSigners
    } else {
        pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures
    }
    // Only the first signer is used; a package with several signers is identified by that one
    // alone.
    return signatures?.firstOrNull()?.toByteArray()
}

/** The signing certificate's DER bytes, Base64; empty when the package has none. */
internal fun resolveAppSignatureCertDer(context: Context): String =
    signingCertificate(context)?.let { Base64.getEncoder().encodeToString(it) }.orEmpty()

/**
 * Same hex form as sha256Hex in the device-id store: lowercase, two digits per byte, 64
 * characters; empty when there is no certificate.
 */
internal fun resolveAppSignatureSha256(context: Context): String =
    signingCertificate(context)?.let { der ->
        MessageDigest.getInstance("SHA-256").digest(der).joinToString("") { "%02x".format(it) }
    }.orEmpty()

internal fun Context.isTelevision(): Boolean =
    (getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)?.currentModeType ==
        Configuration.UI_MODE_TYPE_TELEVISION

/** The telephony manager of the data subscription (default one before API 24). */
internal fun dataSubscriptionTelephonyManager(context: Context): TelephonyManager? {
    val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return null
    // Before API 24 the per-subscription manager cannot be created, so the default one is
    // returned.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return tm
    val subId = SubscriptionManager.getDefaultDataSubscriptionId()
    // An invalid default data subscription id falls back to the default manager.
    return if (subId == SubscriptionManager.INVALID_SUBSCRIPTION_ID) tm else tm.createForSubscriptionId(subId)
}

/** "wifi", "ethernet", "cellular", "none" or "other" for the active network. */
internal fun detectActiveTransport(context: Context): String {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return "other"
    // No active network, or no capabilities for it, reads as "none"; a missing ConnectivityManager
    // reads as "other".
    val caps = cm.getNetworkCapabilities(cm.activeNetwork ?: return "none") ?: return "none"
    // Checked in this order, so a network with both Wi-Fi and cellular transports reports "wifi".
    return when {
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
        else -> "other"
    }
}

/**
 * Unlisted or null network types give null, which callers turn into "cellular".
 */
internal fun cellularGenerationOf(networkType: Int?): String? =
    when (networkType) {
        TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_CDMA,
        TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_IDEN, TelephonyManager.NETWORK_TYPE_GSM,
        -> "2g"
        TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_EVDO_0, TelephonyManager.NETWORK_TYPE_EVDO_A,
        TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_HSPA,
        TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_EHRPD, TelephonyManager.NETWORK_TYPE_HSPAP,
        TelephonyManager.NETWORK_TYPE_TD_SCDMA,
        -> "3g"
        TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_IWLAN -> "4g"
        TelephonyManager.NETWORK_TYPE_NR -> "5g"
        else -> null
    }

/**
 * A cellular network reports its generation (or "cellular" when unknown); operators are read only
 * on cellular and when [carrierFreshness] asks for them.
 */
internal fun buildNetworkCarrierSnapshot(
    transport: String,
    carrierFreshness: Boolean,
    networkGenerationProvider: () -> String?,
    simOperatorProvider: () -> String?,
    networkOperatorProvider: () -> String?,
): NetworkCarrierSnapshot {
    // Non-cellular transports return at once without calling any provider; without
    // carrierFreshness the operator providers are never called either.
    if (transport != "cellular") return NetworkCarrierSnapshot(net = transport)
    val net = runCatching(networkGenerationProvider).getOrNull() ?: "cellular"
    if (!carrierFreshness) return NetworkCarrierSnapshot(net = net)
    // Exceptions from each provider are swallowed, and blank operator strings become null.
    return NetworkCarrierSnapshot(
        net = net,
        simOperator = runCatching(simOperatorProvider).getOrNull()?.ifBlank { null },
        networkOperator = runCatching(networkOperatorProvider).getOrNull()?.ifBlank { null },
    )
}

@android.annotation.SuppressLint("MissingPermission")
internal fun Context.detectNetworkType(): String {
    val transport = detectActiveTransport(this)
    if (transport != "cellular") return transport
    // A failure reading dataNetworkType, such as a missing permission, is caught by runCatching
    // and yields "cellular".
    return runCatching { cellularGenerationOf(dataSubscriptionTelephonyManager(this)?.dataNetworkType) }.getOrNull()
        ?: "cellular"
}
