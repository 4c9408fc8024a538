package com.yy.myuko.feature.advertising

/**
 * 激励视频“不可渲染子源”过滤：通过 [Sink] 写入 `adnPlacementSubType` 黑名单，
 * 剔除 [EXCLUDED_SUB_TYPES] 中的子源类型。
 */
object RewardUnrenderableSourceFilter {

    // 按 adnPlacementSubType 字符串值排除的子源类型
    private val EXCLUDED_SUB_TYPES = listOf("5", "7")

    /** 最小可测写入口。 */
    fun interface Sink {
        fun apply(key: String, ignoreSubTypes: List<String>)
    }

    /**
     * 把 [EXCLUDED_SUB_TYPES] 作为 `adnPlacementSubType` 黑名单写入 [sink]。返回是否成功；
     * 异常时记警告日志并返回 false。[placementId] 仅用于日志。
     */
    fun install(placementId: String?, sink: Sink): Boolean = runCatching {
        // The logging also runs inside runCatching, so a throw from the sink or the logger gives
        // false instead of propagating.
        sink.apply("adnPlacementSubType", EXCLUDED_SUB_TYPES)
        toBidDebugLogger.d { "reward sub type filter installed, placementId=$placementId, excluded=$EXCLUDED_SUB_TYPES" }
    }.onFailure { e ->
        toBidDebugLogger.w { "reward sub type filter install failed, placementId=$placementId, error=$e" }
    }.isSuccess
}
