package com.yy.myuko.shared.domain.playback.model

/** 线路的解析方式：直接播放、客户端脚本解析、服务端解析。 */
enum class ParseMode { Direct, ClientScript, ServerSide }
