package com.yy.myuko.shared.domain.ad

/** 广告 SDK 事件类型。 */
enum class AdEventType { Load, Loaded, Show, Click, Close, Reward, Error }
