/*
 * Decides for each heartbeat whether to attach an ABI fingerprint, and stops attaching it once a
 * send is confirmed. Callers ask pending() before each send and call markSent() only after
 * success. A failed send leaves sent false, so the next pending() reads the switch and probes
 * again. State is held in volatile fields without a lock.
 */
package com.yy.myuko.api.heartbeat

import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity

import com.yy.myuko.core.platform.logger

import java.util.concurrent.CancellationException

/**
 * 下一次成功心跳携带的 ABI 指纹；发送成功（[markSent]）后本进程不再携带，发送失败则仍保留。
 *
 *   - key = on 时每次 [pending] 都调用 [probe] → payload 带 `abi` + `is64Bit`。
 *   - key = off → 返回 null，payload 不带 `abi` / `is64Bit`。
 *   - [sent] 只在内存中，不持久化。
 */
class HeartbeatAbiOnce(
    /** 开关读取；读取异常视作 off。 */
    private val enabled: suspend () -> Boolean,
    /** ABI 来源。 */
    private val probe: () -> HeartbeatAbi,
) {
    /** true = 本进程已携带过一次 ABI 指纹，后续心跳不再带。 */
    @Volatile private var sent: Boolean = false

    /**
     * 上一次 key 读取结果，仅供"key 开关翻转"诊断日志去重（首次/翻转各打一行 INFO，不逐次打）。**只用于打日志，不参与行为逻辑。**
     * null=尚未读过一次。
     */
    @Volatile private var lastKey: Boolean? = null

    /**
     * key=on 时最近一次 probe 拿到的指纹（probe 抛异常时为 null），供 [markSent] 日志使用。
     */
    @Volatile private var lastValue: HeartbeatAbi? = null

    /**
     * 这一次要不要在心跳 payload 里塞 ABI（且给什么值）。
     *
     * 已发送过 → null。key 读取异常（取消除外）→ 视作 off。
     * key=on：**每次都 probe**（不缓存）。key=off：返回 null。
     */
    suspend fun pending(): HeartbeatAbi? {
        if (sent) return null
        // A read failure other than cancellation counts as off, so a broken switch never blocks
        // the heartbeat; cancellation is rethrown so the coroutine still stops.
        val key = try {
            enabled()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            false
        }
        // key 开关翻转→打一行诊断（只首次/翻转，不逐次打）。
        if (key != lastKey) {
            lastKey = key
            log.i { if (key) "hb_abi key=on（下一次成功的心跳带 abi / is64Bit）" else "hb_abi key=off（心跳不带 abi / is64Bit）" }
        }
        if (!key) return null
        // 每次都 probe（不缓存）；probe 抛异常时本轮不带（返回 null）。
        val v = runCatching { probe() }.getOrNull()
        lastValue = v
        return v
    }

    /**
     * 心跳**发送成功**后调用：置 [sent]=true → 本进程后续心跳不再带。
     * 日志带上最近一次 probe 得到的指纹。
     */
    fun markSent() {
        // Repeated calls return here, so the success line is logged only once per process.
        if (sent) return
        sent = true
        val v = lastValue
        log.i { "hb_abi sent abi=${v?.abi} is64Bit=${v?.is64Bit}（本进程两路之后不再带）" }
    }

    private companion object {
        private val log = logger("HeartbeatAbi")
    }
}
