/*
 * Describes a single switch to a software-decoding engine: why it happened, the engine it came
 * from (nullable) and went to, the playback position, and an optional detail string. It is a
 * hand-written value class, with equals and hashCode covering all five fields. The Reason enum
 * separates IJK, Media3, MAO and generic engine fallbacks from a remembered preference.
 */
package com.garlenex.player

import com.garlenex.player.engine.EngineType

/**
 * 软件解码切换事件，由调用方消费。
 */
class SoftwareDecodeSwitch(
    /** 切换原因 */
    val reason: Reason,
    /** 起始引擎（可能为 null） */
    val fromEngine: EngineType?,
    /** 目标引擎 */
    val toEngine: EngineType,
    /** 切换时的播放位置（ms） */
    val positionMs: Long,
    /** 详细信息 */
    val detail: String?
) {
    /**
     * A `when` over Reason must cover every constant listed here, so adding a constant affects
     * each exhaustive `when` that uses it.
     */
    enum class Reason {
        /** IJK 硬解错误 */
        IJK_HW_ERROR,
        /** IJK 硬解初始化失败 */
        IJK_HW_INIT_ERROR,
        /** IJK 播放期硬解错误 */
        IJK_HW_PLAY_ERROR,
        /** IJK 解码器降级 */
        IJK_CODEC_DOWNGRADE,
        /** 引擎降级 */
        ENGINE_FALLBACK,
        /** 初始化阶段引擎降级 */
        ENGINE_INIT_FALLBACK,
        /** MAO 软件解码器 */
        MAO_SOFTWARE_DECODER,
        /** Media3 解码器降级 */
        MEDIA3_DECODER_FALLBACK,
        /** IJK 硬解不可用 */
        IJK_HW_UNAVAILABLE,
        /** 已记住的软解偏好 */
        REMEMBERED
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SoftwareDecodeSwitch) return false
        // Kotlin's == is null-safe, so two switches that both have a null fromEngine or a null
        // detail still compare equal.
        return reason == other.reason &&
            fromEngine == other.fromEngine &&
            toEngine == other.toEngine &&
            positionMs == other.positionMs &&
            detail == other.detail
    }

    override fun hashCode(): Int {
        // Enum hashCode is identity-based, so these hashes can differ between process runs and
        // must not be persisted.
        var result = reason.hashCode()
        // A null fromEngine or detail contributes 0, which keeps the hash consistent with the
        // null-tolerant equals.
        result = 31 * result + (fromEngine?.hashCode() ?: 0)
        result = 31 * result + toEngine.hashCode()
        result = 31 * result + positionMs.hashCode()
        result = 31 * result + (detail?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "SoftwareDecodeSwitch(reason=$reason, fromEngine=$fromEngine, toEngine=$toEngine, " +
            "positionMs=$positionMs, detail=$detail)"
    }
}
