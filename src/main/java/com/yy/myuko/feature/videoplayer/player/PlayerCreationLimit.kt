package com.yy.myuko.feature.videoplayer.player

/**
 * 沿 cause 链（最多 16 层）查找简单类名为 TooManyRequestsException 的异常，
 * 判断是否触发了网络回调数量上限。
 */
fun Throwable.isNetworkCallbackLimit(): Boolean = generateSequence(this) { error ->
    error.cause?.takeIf { it !== error }
}.take(16).any { it::class.simpleName == "TooManyRequestsException" }
