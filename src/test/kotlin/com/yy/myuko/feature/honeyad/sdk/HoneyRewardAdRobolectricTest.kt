/*
 * Drives a reward ad load through HoneyAdSdk when no content provider answers any authority. The
 * locator gets an authority list containing a blank entry and a duplicate. It also gets a provider
 * client that records each authority it is asked for and then throws. The three ad gateways share
 * that locator and one codec. Loading the ad should end in an InitFailed event whose message names
 * other.honeyad.remote, with each distinct non-blank authority asked exactly once.
 */
package com.yy.myuko.feature.honeyad.sdk

import com.yy.myuko.feature.honeyad.sdk.api.HoneyAdGateway
import com.yy.myuko.feature.honeyad.sdk.api.HoneyAdSdk
import com.yy.myuko.feature.honeyad.sdk.gateway.AndroidHoneyInterstitialAdGateway
import com.yy.myuko.feature.honeyad.sdk.gateway.AndroidHoneyRewardAdGateway
import com.yy.myuko.feature.honeyad.sdk.gateway.AndroidHoneySplashAdGateway
import com.yy.myuko.feature.honeyad.sdk.gateway.ContentProviderHoneyAdRemoteServiceLocator
import com.yy.myuko.feature.honeyad.sdk.gateway.HoneyAdRemoteServiceProviderClient
import com.yy.myuko.feature.honeyad.sdk.model.HoneyRewardAdEvent
import com.yy.myuko.feature.honeyad.sdk.model.HoneyRewardAdRequest
import com.yy.myuko.feature.honeyad.sdk.transport.DefaultHoneyAdProtocolCodec
import com.yy.myuko.feature.honeyad.sdk.transport.IHoneyAdRemoteService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HoneyRewardAdRobolectricTest {
    @Test
    fun aLoadWithNoHostProviderEndsInInitFailedAfterEachAuthorityWasTriedOnce() = runBlocking {
        val tried = mutableListOf<String>()
        // The blank entry and the repeat of the first authority are there to check that the
        // locator filters them out before asking.
        val locator = ContentProviderHoneyAdRemoteServiceLocator(
            authorityProvider = { listOf("host.honeyad.remote", " ", "host.honeyad.remote", "other.honeyad.remote") },
            providerClient = object : HoneyAdRemoteServiceProviderClient {
                override fun getRemoteService(authority: String): IHoneyAdRemoteService {
                    // Records the authority before failing, so the test can count how often each
                    // one was asked.
                    tried += authority
                    // error throws IllegalStateException, so every lookup fails.
                    error("no provider at $authority")
                }
            },
        )
        val codec = DefaultHoneyAdProtocolCodec()
        // SupervisorJob keeps one failing child from cancelling the whole scope; the scope is
        // cancelled at the end of the test.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val sdk = HoneyAdSdk(
            appId = "app",
            gateway = HoneyAdGateway(
                reward = AndroidHoneyRewardAdGateway("app", locator, codec),
                interstitial = AndroidHoneyInterstitialAdGateway("app", locator, codec),
                splash = AndroidHoneySplashAdGateway("app", locator, codec),
                locator = locator,
            ),
            scope = scope,
        )
        val ad = sdk.createRewardAd(HoneyRewardAdRequest(placementId = "reward-1"))

        // The result of load is observed through the event flow rather than a return value.
        ad.load()
        // first() suspends until the first event arrives; withTimeout fails the test if none comes
        // within 5,000 ms.
        val event = withTimeout(5_000) { ad.rewardedAdEvent().first() }

        assertTrue(event is HoneyRewardAdEvent.InitFailed)
        assertTrue((event as HoneyRewardAdEvent.InitFailed).message.contains("other.honeyad.remote"))
        // Blank and repeated authorities are dropped; each one left is asked once.
        assertEquals(listOf("host.honeyad.remote", "other.honeyad.remote"), tried)
        // Cancels the SDK's scope so its coroutines do not outlive the test.
        scope.cancel()
    }
}
