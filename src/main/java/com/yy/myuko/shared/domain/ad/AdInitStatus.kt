package com.yy.myuko.shared.domain.ad

/** Where the ad SDK's start-up stands. */
enum class AdInitStatus { Loading, Ready, Unsupported, Unavailable }
