package com.yy.myuko.feature.ad.adapter.honey

import android.content.Context
import com.yy.myuko.feature.ad.facade.AdValue
import com.yy.myuko.feature.honeyad.sdk.api.HoneyAdSdk
import com.yy.myuko.feature.honeyad.sdk.api.HoneyRewardAd
import com.yy.myuko.feature.honeyad.sdk.model.HoneyRewardAdRequest

/** The Honey host's provider authority; null takes the SDK's default authority list. */
internal val honeyProviderAuthority: String? = null

/** The Honey adapter cannot be set up as configured. */
class HoneyAdConfigurationException(message: String) : IllegalStateException(message)

/** What the adapter needs of the Honey SDK. */
internal interface HoneySdkPort {
    fun createRewardAd(request: HoneyRewardPortRequest): HoneyRewardAd

    fun close()
}

/** [HoneySdkPort] over a [HoneyAdSdk]. */
internal class HoneyAdSdkPort(private val sdk: HoneyAdSdk) : HoneySdkPort {
    override fun createRewardAd(request: HoneyRewardPortRequest): HoneyRewardAd =
        sdk.createRewardAd(
            HoneyRewardAdRequest(
                placementId = request.placementId,
                userId = request.userId,
                options = request.options.takeIf { it.isNotEmpty() },
            ),
        )

    override fun close() = sdk.close()
}

/** The SDK of [appId], talking to the host at [authority] (or the default ones). */
internal fun createHoneySdkPort(context: Context, appId: String, authority: String?): HoneySdkPort =
    HoneyAdSdkPort(HoneyAdSdk(context = context, appId = appId, endpoint = authority))

/** Options as the host takes them: every value as text. */
internal fun Map<String, AdValue>.toHoneyOptions(): Map<String, String> =
    mapValues { (_, value) ->
        when (value) {
            is AdValue.Text -> value.value
            is AdValue.Number -> value.value.toString()
            is AdValue.Bool -> value.value.toString()
        }
    }

/** A preloaded ad kept for [key] until a session takes it or it is cleared. */
internal data class PreloadEntry(
    val key: PreloadKey,
    val session: HoneyFullscreenAdSession,
)
