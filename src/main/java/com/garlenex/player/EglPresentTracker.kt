package com.garlenex.player

import android.util.Log

import com.garlenex.player.engine.mao.MaoPlayerNative

/**
 * 帧 present（真正上屏）时间追踪 —— 经 EGL present 时间戳回读每帧的上屏时刻。
 *
 * 表面经 [onNewFrame] 入参传入，EGL 查询托付 [Egl]（默认 [Egl.Jni] 直调 JNI）。
 * 每帧取一个 frame id 入槽，后续帧到来时由 [poll] 按槽回读 present 时间并交给 [Out]。
 * 不支持 / 查询失败走 [fallBack] → [active]=false，同一表面不再追踪，直到表面身份变化重绑。
 */
internal class EglPresentTracker(
    private val egl: Egl = Egl.Jni,
) {

    @Volatile
    private var active = false

    private var bound = false
    private var dpy = 0L
    private var surf = 0L
    private var frameCount = 0
    private var failStreak = 0
    private var noPresentStreak = 0

    private val frameIds = LongArray(SLOTS_CAP)
    private val drawnNs = LongArray(SLOTS_CAP)
    private val superRes = BooleanArray(SLOTS_CAP)
    private val presentNs = LongArray(SLOTS_CAP)

    /**
     * 绑定 / 重绑表面 + 探测一次支持性：latch 表面身份（重置帧数 / streak）→ 表面为 0、
     * 不支持或开启时间戳失败（含抛出）→ [active]=false；否则 [active]=true。
     */
    private fun bind(d: Long, s: Long, enableTimestamps: () -> Boolean) {
        dpy = d
        surf = s
        bound = true
        frameCount = 0
        failStreak = 0
        noPresentStreak = 0
        active = false
        // A zero handle leaves the tracker bound but inactive, and nothing is probed.
        if (d == 0L || s == 0L) return
        val supported = egl.supported(d, s)
        if (!supported) {
            log("off reason=unsupported")
            return
        }
        // A throwing enableTimestamps is treated like one that returns false.
        val slotsOk = try {
            enableTimestamps()
        } catch (e: Throwable) {
            false
        }
        if (!slotsOk) {
            log("off reason=attrib")
            return
        }
        active = true
        log("on")
    }

    /**
     * 降级：[active]=false + 丢槽清零 + 记录 reason。
     */
    private fun fallBack(reason: String) {
        active = false
        // bound and the handles are kept, so the same surface is not probed again until a handle
        // changes.
        frameCount = 0
        log("off reason=$reason")
    }

    private fun log(msg: String) {
        try {
            Log.i("GarlenexSurfaceView", "PRESENTHIST egl $msg surf=${java.lang.Long.toHexString(surf)}")
        } catch (e: Throwable) {
            // 日志失败不影响追踪
        }
    }

    /**
     * 新帧入槽：必要时（重）绑定表面，先回读已有槽，再为本帧取 frame id 入槽；槽满时丢最老一槽。
     *
     * @param eglDisplay EGL display 身份
     * @param eglSurface EGL surface 身份（身份变 → 重绑 + 重探测）
     * @param nowNs 本帧绘制时刻（供判断槽滞留）
     * @param superResolution 本帧是否超分
     * @param enableTimestamps 开启表面帧时间戳，仅在（重）绑定时调用；返回 false 或抛出即不追踪
     * @param out present 回写接收方
     * @return 本帧是否入槽
     */
    fun onNewFrame(
        eglDisplay: Long,
        eglSurface: Long,
        nowNs: Long,
        superResolution: Boolean,
        enableTimestamps: () -> Boolean,
        out: Out,
    ): Boolean {
        // Any change of display or surface handle rebinds and probes again; otherwise an inactive
        // tracker stays off for this surface.
        if (!bound || eglDisplay != dpy || eglSurface != surf) {
            bind(eglDisplay, eglSurface, enableTimestamps)
        }
        if (!active) return false
        poll(nowNs, out)
        // poll may have fallen back; checking again avoids taking a frame id on a tracker that
        // just went inactive.
        if (!active) return false
        val frameId = egl.nextFrameId(eglDisplay, eglSurface)
        if (frameId < 0L) {
            fallBack("next_id")
            return false
        }
        // With 16 slots in flight, the oldest is dropped unreported to make room.
        if (frameCount == SLOTS_CAP) shift(1)
        val n = frameCount
        frameIds[n] = frameId
        drawnNs[n] = nowNs
        superRes[n] = superResolution
        frameCount = n + 1
        return true
    }

    /**
     * 回读最老 → 按槽收。
     * 返回值 > 0 = present 时间；-2 = 尚未 present → 停（保序，超 [PENDING_WINDOW_NS]
     * 才丢该槽）；-3 = 查询失败；持续失败 / 无 present 达阈值才 fallBack。
     */
    fun poll(nowNs: Long, out: Out) {
        if (!active || frameCount == 0) return
        // This may fill fewer than frameCount slots; only the first n are examined, and the rest
        // wait for the next poll.
        val n = egl.presentTimes(dpy, surf, frameIds, frameCount, presentNs)
        if (n < 0) { fallBack("query"); return }
        var i = 0
        while (i < n) {
            val ps = presentNs[i]
            val slotAge = nowNs - drawnNs[i]
            val expired = slotAge > PENDING_WINDOW_NS
            when {
                ps > 0L -> {
                    failStreak = 0; noPresentStreak = 0
                    // A late present still resets both streaks but is not reported, since its
                    // frame was drawn more than 500ms ago.
                    if (!expired) out.presented(ps, superRes[i])
                    // 该槽已消费，随后被丢弃
                }
                ps == -2L -> {
                    // A pending slot still inside the window stops the scan, so later frames are
                    // never reported before it; it and all later slots stay for the next poll.
                    // Once expired, it is dropped and counts as no-present.
                    if (!expired) break
                    noPresentStreak++
                }
                // A query failure counts toward both streaks; any other non-positive value counts
                // only toward no-present.
                ps == -3L -> { failStreak++; noPresentStreak++ }
                else -> noPresentStreak++
            }
            i++
        }
        // Drops every slot examined before a break; the slot that caused the break is kept.
        shift(i)
        if (failStreak >= FAIL_STREAK_MAX) { fallBack("query_failed"); return }
        if (noPresentStreak >= NO_PRESENT_STREAK_MAX) { fallBack("no_present") }
    }

    /** 丢前 k 槽（左移）。 */
    private fun shift(k: Int) {
        if (k <= 0) return
        val m = frameCount - k
        if (m > 0) {
            System.arraycopy(frameIds, k, frameIds, 0, m)
            System.arraycopy(drawnNs, k, drawnNs, 0, m)
            System.arraycopy(superRes, k, superRes, 0, m)
        }
        frameCount = maxOf(m, 0)
    }

    /**
     * present 时间 EGL 后端 —— 表面探测 + frame id 分配 + present 回读经此注入；
     * 默认 [Jni] 直调 JNI。
     */
    interface Egl {
        /** 表面是否支持 EGL present 时间戳。 */
        fun supported(eglDisplay: Long, eglSurface: Long): Boolean

        /** 为下一帧取 frame id；返 `<0` 表示失败 → [fallBack]。 */
        fun nextFrameId(d: Long, s: Long): Long

        /** 查 [ids] 前 [count] 槽的 present 时间写入 [out]；返回已填槽数，`<0` 表示查询失败。 */
        fun presentTimes(d: Long, s: Long, ids: LongArray, count: Int, out: LongArray): Int

        /**
         * 默认后端：经 [MaoPlayerNative] 调 JNI；调用抛出时按失败值处理。
         */
        object Jni : Egl {
            /**
             * native 库可用且 native 查询返回 1 才判支持。
             */
            override fun supported(eglDisplay: Long, eglSurface: Long): Boolean {
                if (!MaoPlayerNative.isNativeAvailable()) return false
                return try {
                    MaoPlayerNative.nativeEglPresentTimeSupported(eglDisplay, eglSurface) == 1
                } catch (e: Throwable) {
                    false
                }
            }

            override fun nextFrameId(d: Long, s: Long): Long {
                return try {
                    MaoPlayerNative.nativeEglNextFrameId(d, s)
                } catch (e: Throwable) {
                    -1L
                }
            }

            override fun presentTimes(d: Long, s: Long, ids: LongArray, count: Int, out: LongArray): Int {
                return try {
                    MaoPlayerNative.nativeEglPresentTimes(d, s, ids, count, out)
                } catch (e: Throwable) {
                    -1
                }
            }
        }
    }

    /**
     * present 时间回写接收方，只收未滞留超时的槽。
     */
    fun interface Out {
        /** @param timeNs present 时间
         *  @param superRes 该帧是否超分 */
        fun presented(timeNs: Long, superRes: Boolean)
    }

    companion object {
        /** 在途帧槽容量。 */
        private const val SLOTS_CAP = 16

        /** 连续查询失败达此数即 fallBack。 */
        private const val FAIL_STREAK_MAX = 30

        /** 槽滞留超此时长（500ms）仍未 present 即丢弃该槽。 */
        private const val PENDING_WINDOW_NS = 500_000_000L

        /** 连续无 present 达此数即 fallBack。 */
        private const val NO_PRESENT_STREAK_MAX = 120
    }
}
