package com.yy.myuko.shared.domain.cast

/** 电视端传输状态。 */
enum class CastTvTransportPhase { Preparing, Playing, Paused, Stopped }
