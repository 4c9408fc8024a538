package com.yy.myuko.feature.videoplayer.player

/** The system refused another network callback: the app holds too many (see [isNetworkCallbackLimit]). */
class TooManyRequestsException(message: String) : RuntimeException(message)
