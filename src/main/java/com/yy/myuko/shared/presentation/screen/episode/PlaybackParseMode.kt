package com.yy.myuko.shared.presentation.screen.episode

/** 线路解析方式（UI 层）；业务映射见 mapper 的 toDomainParseMode。 */
enum class PlaybackParseMode { Direct, ClientScript, ClientInject, ServerSide, Local }
