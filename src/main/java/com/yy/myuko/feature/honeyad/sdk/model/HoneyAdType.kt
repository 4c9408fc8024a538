package com.yy.myuko.feature.honeyad.sdk.model

/** The ad forms the Honey host serves; [name] is the type sent to the host. */
enum class HoneyAdType { Reward, Interstitial, Splash }
