/*
 * Holds one process-wide AdPlatform built by init from the advertising DSL. It also holds reward,
 * interstitial and splash preloaders, each created lazily on first access.
 */
package com.yy.myuko.feature.advertising

import com.yy.myuko.feature.advertising.preload.AdPreloader
import com.yy.myuko.feature.advertising.preload.interstitialAdPreloader
import com.yy.myuko.feature.advertising.preload.rewardAdPreloader
import com.yy.myuko.feature.advertising.preload.splashAdPreloader
import android.content.Context

object Advertising {

    private var ads : AdPlatform? = null
    private val rewardPreloader: AdPreloader<*> by lazy { rewardAdPreloader() }
    private val interstitialPreloader: AdPreloader<*> by lazy { interstitialAdPreloader() }
    private val splashPreloader: AdPreloader<*> by lazy { splashAdPreloader() }


    /**
     * Calling init again replaces the stored platform with a newly built one.
     */
    fun init(context: Context, block: AdPlatform.() -> Unit){
        ads = advertising(context,block)
    }

}
