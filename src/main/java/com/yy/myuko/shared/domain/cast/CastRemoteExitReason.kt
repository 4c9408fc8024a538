package com.yy.myuko.shared.domain.cast

/** 电视端退出投屏的原因。 */
enum class CastRemoteExitReason { Stopped, Disconnected, Unknown }
