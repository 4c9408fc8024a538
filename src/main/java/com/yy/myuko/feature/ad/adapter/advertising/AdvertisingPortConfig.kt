/*
 * Setup values; options stays private yet still counts in equality and toString.
 */
package com.yy.myuko.feature.ad.adapter.advertising

data class AdvertisingPortConfig(
    val appId: String,
    val debugEnabled: Boolean,
    val privacy: AdvertisingPrivacyConfig,
    private val options: Map<String, AdvertisingValue>,
)
