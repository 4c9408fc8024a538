/*
 * Immutable settings for an ad client: app id, debug flag, privacy and named options.
 */
package com.yy.myuko.feature.ad.facade

data class AdClientConfig(
    val appId: String,
    val debugEnabled: Boolean = false,
    val privacy: AdPrivacyConfig = AdPrivacyConfig(),
    val options: Map<String, AdValue> = emptyMap(),
)
