/*
 * Wraps playback events so that each one carries the PlaybackRequestId of the request it belongs
 * to, letting consumers drop events from a stale request. The five subclasses are plain classes
 * rather than data classes, and each hand-writes equals, hashCode and toString over requestId plus
 * its own payload fields. Because the base class is sealed, a `when` over it lists exactly these
 * five cases.
 */
package com.garlenex.player

/**
 * 请求作用域事件的严格包装层。
 *
 * 设计为 sealed 类，要求调用方必须显式派发到 5 个子类型之一。这样：
 *   - 编译期杜绝未识别的事件类型绕过隔离通道
 *   - 新增事件必须显式声明并加入 when 分支
 *   - when 表达式时不需要 else 分支（sealed 自动穷尽）
 *
 * 请用 `requestId` 字段过滤跨 session 事件。
 */
sealed class RequestScopedPlayEvent {

    /**
     * 请求 ID。Delegate 应当用此字段判定事件是否属于当前活跃 session。
     */
    abstract val requestId: PlaybackRequestId

    /**
     * 状态变化，带 requestId 以便调用方判定事件是否仍然有效。
     */
    class StateChanged(
        override val requestId: PlaybackRequestId,
        val state: PlayState
    ) : RequestScopedPlayEvent() {
        /**
         * The identity check is a fast path. The `is` check means a StateChanged never equals
         * another subtype, even when the requestId is the same.
         */
        override fun equals(o: Any?): Boolean {
            if (this === o) return true
            if (o !is StateChanged) return false
            return requestId == o.requestId && state == o.state
        }

        /**
         * This folds the same two fields that equals compares, so equal events always produce
         * equal hashes.
         */
        override fun hashCode(): Int = 31 * requestId.hashCode() + state.hashCode()

        override fun toString(): String = "StateChanged(requestId=$requestId, state=$state)"
    }

    /**
     * 首帧渲染
     */
    class FirstFrameRendered(
        override val requestId: PlaybackRequestId,
        val elapsedMs: Long
    ) : RequestScopedPlayEvent() {
        override fun equals(o: Any?): Boolean {
            if (this === o) return true
            if (o !is FirstFrameRendered) return false
            // Equality requires the same requestId and the same elapsed time, so two reports of
            // the same frame with different timings are distinct.
            return requestId == o.requestId && elapsedMs == o.elapsedMs
        }

        override fun hashCode(): Int = 31 * requestId.hashCode() + elapsedMs.hashCode()

        override fun toString(): String =
            "FirstFrameRendered(requestId=$requestId, elapsedMs=$elapsedMs)"
    }

    /**
     * 播放完成
     */
    class Completed(override val requestId: PlaybackRequestId) : RequestScopedPlayEvent() {
        override fun equals(o: Any?): Boolean {
            if (this === o) return true
            if (o !is Completed) return false
            // Completed has no payload, so any two Completed events with the same requestId are
            // equal and hash identically.
            return requestId == o.requestId
        }

        override fun hashCode(): Int = requestId.hashCode()

        override fun toString(): String = "Completed(requestId=$requestId)"
    }

    /**
     * 播放错误
     */
    class Error(
        override val requestId: PlaybackRequestId,
        val error: GarlenexError
    ) : RequestScopedPlayEvent() {
        override fun equals(o: Any?): Boolean {
            if (this === o) return true
            if (o !is Error) return false
            // Error equality delegates to GarlenexError's own equals, so whether two errors match
            // depends on that type.
            return requestId == o.requestId && error == o.error
        }

        override fun hashCode(): Int = 31 * requestId.hashCode() + error.hashCode()

        override fun toString(): String = "Error(requestId=$requestId, error=$error)"
    }

    /**
     * 视频尺寸变化
     */
    class VideoSizeChanged(
        override val requestId: PlaybackRequestId,
        val width: Int,
        val height: Int
    ) : RequestScopedPlayEvent() {
        override fun equals(o: Any?): Boolean {
            if (this === o) return true
            if (o !is VideoSizeChanged) return false
            return requestId == o.requestId && width == o.width && height == o.height
        }

        /**
         * Int.hashCode() is the value itself. For example, requestId hash 1, width 2 and height 3
         * give (31*1+2)*31+3 = 1026. Large values wrap around silently.
         */
        override fun hashCode(): Int =
            ((31 * requestId.hashCode() + width.hashCode()) * 31) + height.hashCode()

        override fun toString(): String =
            "VideoSizeChanged(requestId=$requestId, width=$width, height=$height)"
    }
}
