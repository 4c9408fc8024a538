package com.garlenex.player.gif

import kotlin.collections.ArrayDeque

/**
 * 帧环形缓冲：容量满时丢弃最旧帧。
 *
 * 按 fps 节流：两次收入之间的间隔小于 1000/fps 毫秒的帧直接丢弃。
 *
 * 元素全程 ByteArray，进队时 copyOf() 深拷贝，不保存调用方 buffer 的引用。
 *
 * 非线程安全。
 *
 * @param capacity 容量（帧数，1..120）
 * @param width 单帧宽（1..1280）
 * @param height 单帧高（1..1280）
 * @param fps 采样 fps 上限（1..50）
 */
internal class FrameRing(
    private val capacity: Int,
    private val width: Int,
    private val height: Int,
    private val fps: Int,
) {
    init {
        require(capacity in 1..120) { "capacity $capacity out of 1..120" }
        require(width in 1..1280 && height in 1..1280) { "size ${width}x$height out of bounds" }
        require(fps in 1..50) { "fps $fps out of 1..50" }
    }

    private val frameBytes: Int = width * height * 4
    /**
     * Integer division: fps 10 gives 100 ms, fps 30 gives 33 ms, fps 50 gives 20 ms.
     */
    private val minIntervalMs: Long = (1000L / fps).coerceAtLeast(1L)

    /** 上一次收入帧的时刻（毫秒）；Long.MIN_VALUE 表示尚未收入过 */
    private var lastAcceptMs: Long = Long.MIN_VALUE
    private val buffer = ArrayDeque<ByteArray>(capacity)

    /**
     * 尝试采入一帧。
     * @param rgba 单帧 RGBA8888（width*height*4 字节）
     * @param nowMs 调用方提供的当前时间（毫秒）
     * @return true（收入缓冲，满时挤掉最旧帧），false（间隔未到）
     */
    fun offer(rgba: ByteArray, nowMs: Long): Boolean {
        require(rgba.size == frameBytes) { "frame ${rgba.size} != $frameBytes" }
        // The sentinel lets the first frame through. If nowMs goes backwards, the gap is negative
        // and frames are rejected until the clock passes the interval again.
        if (lastAcceptMs != Long.MIN_VALUE && (nowMs - lastAcceptMs) < minIntervalMs) {
            return false
        }
        if (buffer.size >= capacity) buffer.removeFirst()
        // A copy is kept, so the caller may reuse or overwrite its buffer after this returns.
        buffer.addLast(rgba.copyOf())
        lastAcceptMs = nowMs
        return true
    }

    /** 当前缓冲帧数 */
    fun size(): Int = buffer.size

    /** 当前缓冲内容的只读副本（按时间先后） */
    fun snapshot(): List<ByteArray> = buffer.toList()

    fun clear() {
        buffer.clear()
        // Resetting the sentinel means the next offer is accepted without waiting for the
        // interval.
        lastAcceptMs = Long.MIN_VALUE
    }
}
