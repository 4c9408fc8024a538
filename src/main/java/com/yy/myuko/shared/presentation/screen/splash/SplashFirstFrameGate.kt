/*
 * Process-wide cold start flags. contentReady is a StateFlow, so observers can wait for the splash
 * content to become visible, while the home-composed flag is only polled. In this code both flags
 * only go from false to true.
 */
package com.yy.myuko.shared.presentation.screen.splash

import kotlinx.atomicfu.atomic
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 冷启动首帧闸门:开屏内容是否已可见(异步图片要等加载完),首页是否已组合过。
 */
object SplashFirstFrameGate {
    private val homeComposed = atomic(false)
    private val contentReadyFlow = MutableStateFlow(false)
    private val awaitingImage = atomic(false)

    /** 开屏首帧内容已就绪。 */
    val contentReady: StateFlow<Boolean> = contentReadyFlow.asStateFlow()

    /** 开屏首帧在等异步图片:图片加载完([markContentReady])前不算就绪。 */
    fun awaitImage() {
        awaitingImage.value = true
    }

    fun markContentReady() {
        awaitingImage.value = false
        // Clears the image wait first, then publishes readiness to contentReady collectors.
        contentReadyFlow.value = true
    }

    fun isHomeComposed(): Boolean = homeComposed.value

    fun markHomeComposed() {
        homeComposed.value = true
    }
}
