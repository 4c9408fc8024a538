package com.yy.myuko.feature.advertising.types.splash

/**
 * Describes a splash request: placement, user, options, app title and description, and an
 * auto-hide flag.
 */
data class SplashAdRequest(
    val placementId: String,
    val userId: String?,
    val options: Map<String, Any?>,
    val appTitle: String?,
    val appDesc: String?,
    val disableAutoHideAd: Boolean,
)
