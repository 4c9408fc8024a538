package com.yy.myuko.feature.cast.proxy

/** The video codec families a cast source is sniffed for. */
enum class CastVideoCodec { Avc, Hevc }
