/*
 * Builds an AdPlatform on the application context from the DSL block and starts the WindMill SDK
 * with it. Activity tracking and the CSJ breaker are installed first. The ABI gate can then end
 * init early with a failure callback. Only after that are the KS start gate, user flags, privacy
 * controller and channel filter set up, and startWithAppId is called last. The returned platform's
 * callbacks are fired from the SDK init listener.
 */
package com.yy.myuko.feature.advertising

import android.app.Activity
import android.app.Application
import android.content.Context
import android.location.Location
import com.windmill.sdk.WMAdConfig
import com.windmill.sdk.WMAdnInitConfig
import com.windmill.sdk.WMCustomController
import com.windmill.sdk.WMNetworkConfig
import com.windmill.sdk.WindMillAd

fun advertising(context: Context, block: AdPlatform.() -> Unit): AdPlatform {
    // The platform keeps only the application context, but the caller's context is still passed to
    // ActivityHolder and to both breakers below.
    val slotApp = context.applicationContext
    // The block runs before any later step reads the platform, so appId, debugEnable, callbacks
    // and config set in the DSL are visible to all of them.
    val ads = AdPlatform(slotApp).apply(block)
    // 注册 ActivityHolder，追踪当前前台 Activity
    (slotApp as? Application)?.let { ActivityHolder.register(it, context as? Activity) }
    // CSJ ABI 熔断，在 SDK 初始化之前安装
    CsjAbi32Breaker.install(context)
    AdAbiGate.logMode()

    // On an unsupported ABI, init stops here. onInitFailed is called synchronously with -700002
    // and "abi32_ad_disabled", the SDK is never started, and the platform is still returned.
    if (!AdAbiGate.supported) {
        AdAbiGate.logSkipped("init", null)
        ads.onInitFailed(-700002, "abi32_ad_disabled")
        return ads
    }

    AdFirmBreaker.attach(context)

    // The gate is armed before its listener is registered. If registration throws, the gate is
    // opened at once so it does not stay armed with no listener.
    KsStartGate.arm()
    runCatching { WindMillAd.sharedAds().setNetworkInitListener(KsStartGate.networkInitListener) }
        .onFailure { KsStartGate.openNow("listener_failed") }
    val instance = WindMillAd.sharedAds()
    toBidDebugLogger.d(
        "init start, appId=${ads.appId}, debugEnable=${ads.debugEnable}, " +
                "personalized=${ads.config.isPersonalizedAdvertisingOn}, " +
                "canUseLocation=${ads.config.privacyConfig.canUseLocation}, " +
                "canUseAndroidId=${ads.config.privacyConfig.canUseAndroidId}, " +
                "canUseOaid=${ads.config.privacyConfig.canUseOaid}, " +
                "canUseAppList=${ads.config.privacyConfig.canUseAppList}"
    )

    // User flags are set on the shared instance before startWithAppId. Both consent values go
    // through toWindMillConsentStatus.
    instance.setUserAge(ads.config.userAge)
    instance.setAdult(ads.config.isAdult)
    instance.setPersonalizedAdvertisingOn(ads.config.isPersonalizedAdvertisingOn)
    instance.setDebugEnable(ads.debugEnable)
    instance.setIsAgeRestrictedUser(ads.config.isAgeRestrictedUser.toWindMillConsentStatus())
    instance.setUserGDPRConsentStatus(ads.config.userGDPRConsentStatus.toWindMillConsentStatus())
    // Each override reads ads.config when the SDK calls it, so a later config call on the platform
    // changes the answers the SDK sees.
    val adConfig = WMAdConfig.Builder()
        .customController(
            object : WMCustomController() {
                override fun getLocation(): Location? {
                    // location 当前未使用，始终返回 null
                    ads.config.privacyConfig.location
                    return null
                }

                override fun isCanUseLocation() = ads.config.privacyConfig.canUseLocation

                override fun isCanUseAndroidId() = ads.config.privacyConfig.canUseAndroidId
                override fun getAndroidId() = ads.config.privacyConfig.androidId

                override fun isCanUseOaid() = ads.config.privacyConfig.canUseOaid
                override fun getDevOaid() = ads.config.privacyConfig.customOaid

                override fun isCanUseSimOperator() = ads.config.privacyConfig.canUseSimOperator
                override fun getDevSimOperatorCode() = ads.config.privacyConfig.customSimOperatorCode

                override fun getDevSimOperatorName() = ads.config.privacyConfig.customSimOperatorName

                override fun isCanUseSpaceSize() = ads.config.privacyConfig.canUseSpaceSize

                override fun isCanUseSensor() = ads.config.privacyConfig.canUseSensor

                override fun isCanUsePermissionRecordAudio() = ads.config.privacyConfig.canUsePermissionRecordAudio

                override fun isCanUseWriteExternal() = ads.config.privacyConfig.canUseWriteExternal

                override fun isCanUseAppList() = ads.config.privacyConfig.canUseAppList

                override fun getInstalledPackages() = ads.config.privacyConfig.customInstalledPackages
            })
        .build()

    // 按 ABI 模式筛选要初始化的渠道，回调给出保留的 firmIds，据此重建 initConfig。
    val onModifyNetworkConfig: (List<Number>) -> Unit = { firmIds ->
        val builder = WMNetworkConfig.Builder()
        firmIds.forEach { fid -> builder.addInitConfig(WMAdnInitConfig(fid.toInt(), "", "")) }
        instance.setInitNetworkConfig(builder.build())
    }
    // The callback defined above receives the kept firm ids. It replaces the SDK init network
    // config with one WMAdnInitConfig per id, each with empty string arguments.
    Abi32NetworkFilter.applyInitSkip(
        AdAbiGate.mode,
        onModifyNetworkConfig,
    )
    // Each outcome first notifies KsStartGate, then logs, then forwards to the matching platform
    // callback. A null message is passed on as an empty string.
    instance.startWithAppId(
        ads.context,
        ads.appId,
        adConfig,
        object : WindMillAd.WindMillAdInitListener {
            override fun onInitFailed(code: Int, message: String?) {
                // 初始化失败也放行 KS
                KsStartGate.openNow("tobid_init_failed")
                toBidDebugLogger.d("init failed, appId=${ads.appId}, code=$code, message=${message.orEmpty()}")
                ads.onInitFailed(code, message.orEmpty())
            }

            override fun onInitSuccess() {
                KsStartGate.onSdkInitSuccess()
                toBidDebugLogger.d("init success, appId=${ads.appId}")
                ads.onInitSuccess()
            }
        }
    )
    return ads
}
