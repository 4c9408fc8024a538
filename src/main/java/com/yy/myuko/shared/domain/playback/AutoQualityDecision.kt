package com.yy.myuko.shared.domain.playback

/**
 * 自动画质决策结果。返回值由 [AutoQualityController.onSnapshot] 给出、
 * 调用方解释是否调用 switch。
 */
sealed interface AutoQualityDecision {
    // 使用方收到 StepUp/StepDown 后调 switchQuality(target)，
    // 并调 onSwitchApplied / onSwitchFailed 回执；未回执时控制器 15s 超时回退。

    /**
     * hold 作为 evaluateAuto / evaluateManual 的返回分支会非常多（top / cap /
     * buffer_low / stalling / ...），因此为单例对象。
     */
    data object Hold : AutoQualityDecision

    /**
     * The controller emits this only with reason FastNetwork.
     */
    data class StepUp(
        val target: String,
        val reason: AutoQualityReason,
    ) : AutoQualityDecision

    /**
     * notifyUser is true only in Manual mode, including outage downgrades; Auto downgrades are
     * silent.
     */
    data class StepDown(
        val target: String,
        val reason: AutoQualityReason,
        val notifyUser: Boolean,
    ) : AutoQualityDecision
}

/** 自动画质触发原因码（非 UI 文案）。 */
enum class AutoQualityReason {
    Stall,
    Outage,
    LongStalls,
    FrequentStalls,
    LowBuffer,
    FastNetwork,
}
