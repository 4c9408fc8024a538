package com.yy.myuko.feature.cast.proxy

/** One media segment of a TS playlist, by its URI as the playlist gives it. */
data class TsJoinSegment(val uri: String)
