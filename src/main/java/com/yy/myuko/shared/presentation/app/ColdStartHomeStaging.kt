/*
 * Holds process-wide cold-start signals that only move forward. The flows go from false to true or
 * from null to a time mark, and no shown code resets them. The home-composed and splash-fade hooks
 * use atomic flags so each writes its mark to markSink at most once, however often they are
 * called.
 */
package com.yy.myuko.shared.presentation.app

import com.yy.myuko.shared.presentation.screen.splash.SplashFirstFrameGate

import kotlinx.atomicfu.atomic
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import kotlin.time.TimeSource

/**
 * 冷启动时序的一次性信号：
 *
 * 1. 诊断埋点：`homeLogged` / `fadeLogged` 去重，各向 [markSink] 写一次 mark。
 * 2. [activityUp]：Activity 已就绪。
 * 3. [releasedMark]：首页首次组合时记录的 [TimeSource.Monotonic.ValueTimeMark]。
 * 4. [imageDiskCacheWarmedUp]：图片磁盘缓存预热完成。
 */
object ColdStartHomeStaging {

    /**
     * This flag is flipped once by onHomeComposed, guarding both the release mark and its sink
     * entry.
     */
    private val homeLogged = atomic(false)

    private val fadeLogged = atomic(false)

    private val released =
        kotlinx.coroutines.flow.MutableStateFlow<TimeSource.Monotonic.ValueTimeMark?>(null)

    private val imageWarmUpDoneFlow =
        kotlinx.coroutines.flow.MutableStateFlow(false)
    val imageDiskCacheWarmedUp: StateFlow<Boolean> = imageWarmUpDoneFlow.asStateFlow()

    private val activityUpFlow =
        kotlinx.coroutines.flow.MutableStateFlow(false)
    val activityUp: StateFlow<Boolean> = activityUpFlow.asStateFlow()

    val releasedMark: StateFlow<TimeSource.Monotonic.ValueTimeMark?> = released.asStateFlow()

    /** 诊断侧 sink，默认 no-op。 */
    @Volatile
    var markSink: (String) -> Unit = {}

    /**
     * SplashFirstFrameGate is notified on every call, while the release mark and the sink line
     * happen only on the first.
     */
    internal fun onHomeComposed() {
        SplashFirstFrameGate.markHomeComposed()
        if (homeLogged.compareAndSet(expect = false, update = true)) {
            // compareAndSet keeps the earliest mark if released was already set.
            released.compareAndSet(null, TimeSource.Monotonic.markNow())
            markSink("home_released")
        }
    }

    internal fun onSplashFadeStart() {
        if (fadeLogged.compareAndSet(expect = false, update = true)) {
            markSink("splash_fade_start")
        }
    }

    /**
     * Setting true again leaves the value unchanged, so collectors see no new emission, since
     * StateFlow skips equal values.
     */
    fun onImageDiskCacheWarmedUp() {
        imageWarmUpDoneFlow.value = true
    }

    fun onActivityUp() {
        activityUpFlow.value = true
    }
}
