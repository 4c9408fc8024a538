/*
 * Keeps a per-stream volume fraction (0..1) for display and passes user changes to the platform
 * volume API without blocking the caller. setVolume stores the value in volumes and pending, then
 * signals a single consumer coroutine, which turns each fraction into a system index and writes it
 * with at most one round per throttleMillis. System broadcasts and failed reads come back through
 * onSystemVolumeChanged and refresh, which call accept to update indexes and volumes. Reports that
 * arrive within a settle window after a write, or while a write is queued, are held and absorbed
 * later by one follow-up per stream. The plain HashMap and HashSet fields are touched only inside
 * scope coroutines, so they rely on the default one-thread dispatcher.
 */
package com.yy.myuko.core.system.features

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager as PlatformAudioManager
import androidx.core.content.ContextCompat
import co.touchlab.kermit.Logger
import com.yy.myuko.core.platform.logger
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

/**
 * App 内统一的 [AudioManager]：读写系统各流音量。
 *
 * [volumes] 是每个流当前应显示的音量。[setVolume] 立即写进 [volumes] 与 [pending]，
 * 再由 [writePending] 在 [scope] 里合并写给系统；系统音量变化广播经 [onSystemVolumeChanged]
 * 吸收系统报告的档位，拿不到档位时退回 [refresh] 读一次。
 *
 * 上次写入后的静默期内（见 [settling]）收到的系统档位先暂存，静默期过后再补吸，
 * 避免把系统对本 App 写入的回报当成外部变化。
 *
 * 用 [of] 取进程内单例（内部注册广播）；测试可直接用构造函数注入 [SystemVolumeAccess]。
 */
internal class AndroidAudioManager(
    private val system: SystemVolumeAccess,
    io: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(1),
    private val throttleMillis: Long = 50L,
    private val now: () -> Long = System::currentTimeMillis,
    private val report: (event: String, message: String) -> Unit =
        { event, message -> SystemAudioDiagnostics.sink?.invoke(event, message) },
) : AudioManager {

    /** 自管生命周期的协程作用域；系统读写都在 [io] 上执行（默认单线程串行）。 */
    private val scope = CoroutineScope(SupervisorJob() + io)

    /** 每个流当前的显示音量（0..1）。没条目 = 尚未拿到过档位，[getVolume] 先按 0.5 返回。 */
    private val volumes = ConcurrentHashMap<StreamType, Float>()

    /** 用户已设置、但还没写给系统的目标音量；每流只留最新值。 */
    private val pending = ConcurrentHashMap<StreamType, Float>()

    /** 正在跑 [refresh] 的流；同一流重复触发时直接跳过。 */
    private val refreshing: MutableSet<StreamType> = ConcurrentHashMap.newKeySet()

    /** 每流的最大档位号，由 [maxIndex] 首次读到时缓存。 */
    private val maxIndexes = HashMap<StreamType, Int>()

    /** 每流最近一次读到或写入的系统音量档位号。 */
    private val indexes = HashMap<StreamType, Int>()

    /** 读取档位失败、只能逐格相对调节的流；[accept] 到真实档位后移出。 */
    private val relativeOnly = HashSet<StreamType>()

    /** 本进程已上报过的事件名：每种只报一次。 */
    private val reported: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** 已挂上静默期跟进协程（[followUpAfterSettle]）的流。 */
    private val settleFollowUp: MutableSet<StreamType> = ConcurrentHashMap.newKeySet()

    /** 静默期内收到、暂未吸收的系统档位；静默期过后由 [followUpAfterSettle] 补吸。 */
    private val settleMissedIndex = ConcurrentHashMap<StreamType, Int>()

    /** 写入唤醒信号（合并）：每收到一次就跑一轮 [writePending]。 */
    private val wake = Channel<Unit>(capacity = Channel.CONFLATED)

    /** 上次写给系统的时刻（[now] 的时钟）。初值远在过去，首次不算在静默期内。 */
    @Volatile
    private var lastWriteAt: Long = Long.MIN_VALUE / 2

    // The consumer starts before the first refresh, so a write queued during init is still picked
    // up; MUSIC is read ahead of time so getVolume can soon return a real value.
    init {
        // 唯一的写入消费者：每次被唤醒就把 pending 写给系统
        scope.launch {
            // The channel is conflated, so many setVolume calls become one signal; nothing is lost
            // because writePending keeps looping until pending is empty.
            for (signal in wake) {
                writePending()
            }
        }
        refresh(StreamType.MUSIC)
    }

    /** 计时执行一次系统调用；耗时达到 [SLOW_CALL_MS] 时记日志并上报 audio_slow_call。 */
    @Suppress("NAME_SHADOWING")
    private inline fun <T> timed(op: String, block: () -> T): T {
        // Reads the injected clock once into a local that shadows the field name, so both
        // timestamps come from the same function.
        val now = this.now
        val start = now()
        try {
            return block()
        } finally {
            // This runs in finally, so calls that throw are timed as well.
            val elapsedMs = now() - start
            if (elapsedMs >= SLOW_CALL_MS) {
                audioLogger.w { "系统音频调用慢 op=$op ${elapsedMs}ms" }
                reportOnce("audio_slow_call", "op=$op elapsedMs=$elapsedMs")
            }
        }
    }

    /** 发起一次上报——同名只报一次。回调抛出的 RuntimeException 吞掉。 */
    private fun reportOnce(event: String, message: String) {
        // add returns false for a name already seen, so each event is reported at most once per
        // manager instance.
        if (!reported.add(event)) return
        try {
            report(event, message)
        } catch (failure: RuntimeException) {
            audioLogger.w { "音频留证上报失败（忽略）: $failure" }
        }
    }

    /** 上次写入后的静默窗口内，或该流还有待写的值时，为 true。 */
    private fun settling(type: StreamType): Boolean =
        pending.containsKey(type) || now() - lastWriteAt < SETTLE_WINDOW_MS

    /** 异步读一次系统档位并吸收；静默期内改挂 [followUpAfterSettle]。同一流同时只跑一次。 */
    private fun refresh(type: StreamType) {
        // The stream is removed in the finally below, even when the read is handed to a follow-up
        // instead.
        if (!refreshing.add(type)) return
        scope.launch {
            try {
                // The read is put off while a write may still be echoing back; the follow-up calls
                // refresh again once the window is over.
                if (settling(type)) {
                    followUpAfterSettle(type)
                    return@launch
                }
                try {
                    val index = timed("get") { system.get(type.toAndroid()) }
                    accept(type, index)
                } catch (failure: RuntimeException) {
                    reportOnce(
                        "audio_read_throws",
                        "stream=$type error=${failure.javaClass.name}: ${failure.message}",
                    )
                    // putIfAbsent seeds 0.5 only when there has never been a value, so only the
                    // first failure switches the stream to relative stepping.
                    if (volumes.putIfAbsent(type, 0.5f) == null) {
                        // 从没读到过：先按一半显示，之后只能相对调节
                        relativeOnly.add(type)
                        // Seeds the starting index that relative stepping counts from, e.g. max 15
                        // gives 7.5, which rounds to 8.
                        indexes[type] = (maxIndex(type) * 0.5f).roundToInt()
                        audioLogger.w { "读取音量失败，还没拿到过，$type 改走相对调节: $failure" }
                    } else {
                        audioLogger.w { "读取音量失败，保留上次的值 ${volumes[type]}: $failure" }
                    }
                }
            } finally {
                refreshing.remove(type)
            }
        }
    }

    /**
     * 把 [pending] 里各流的最新目标写给系统。写过一轮就等 [throttleMillis]，
     * 期间新来的目标合并到下一轮。
     */
    private suspend fun writePending() {
        // Each loop is one write round; it ends when a round finds nothing to write, or nothing
        // that differs from the applied index.
        while (true) {
            // 取出本轮待写项并清空，写入期间 [setVolume] 的新目标落进下一轮
            val batch = StreamType.entries.mapNotNull { type ->
                pending.remove(type)
                    ?.let { type to it }
            }
            if (batch.isEmpty()) break

            var wrote = false
            batch.forEach { (type, volume) ->
                val max = maxIndex(type)
                // Example: 0.4 with max 15 gives index 6; 0.5 gives 7.5, which rounds to 8.
                val want = (volume * max).roundToInt().coerceIn(0, max)

                // 目标档位与已应用的一致就不写
                val applied = indexes[type]
                // Skipping here leaves wrote false, so a batch of no-op targets does not restart
                // the settle window or the throttle delay.
                if (applied != null && want == applied) return@forEach
                try {
                    if (type in relativeOnly && applied != null) {
                        // 读不到真实档位的流只能按方向逐格调节
                        val step = if (want > applied) 1 else -1
                        var cur = applied
                        // Example: applied 8 and want 5 gives three adjust calls of -1, with
                        // indexes going 7, 6, 5; if a call throws, indexes keeps the last step
                        // reached.
                        repeat(abs(want - applied)) {
                            timed("adjust") { system.adjust(type.toAndroid(), step) }
                            cur += step
                            indexes[type] = cur
                        }
                    } else {
                        timed("set") { system.set(type.toAndroid(), want) }
                    }
                    indexes[type] = want
                } catch (failure: RuntimeException) {
                    // The real index is unknown after a failed write, so it is read again.
                    audioLogger.w { "设置音量失败，重读系统音量: $failure" }
                    refresh(type)
                }
                // A failed write also counts, so the settle window and throttle still apply after
                // it.
                wrote = true
            }
            if (!wrote) {
                break
            }

            // 记下写入时刻：静默窗口从这里算起
            lastWriteAt = now()

            // Targets set during this delay pile up in pending and are written together in the
            // next round.
            delay(throttleMillis)
        }
    }

    /**
     * 系统音量变化：[streamType] 为 null 时所有流都重读；[index] 缺失或为负时重读该流；
     * 否则吸收系统报告的档位（静默期内先暂存）。
     */
    fun onSystemVolumeChanged(streamType: StreamType?, index: Int?) {
        // A null stream means the broadcast named an unknown or missing stream, so every stream is
        // read again.
        if (streamType == null) {
            for (type in StreamType.entries) {
                refresh(type)
            }
            return
        }
        if (index == null || index < 0) {
            // The stash is cleared on scope so it stays in order with the stash writes below; a
            // stale index is then not used instead of a fresh read.
            scope.launch { settleMissedIndex.remove(streamType) }
            refresh(streamType)
            return
        }
        scope.launch {
            if (settling(streamType)) {
                // 静默期内：暂存档位，静默期过后再补吸
                settleMissedIndex[streamType] = index
                // Only the newest stashed index is kept; the one follow-up per stream absorbs it
                // later.
                followUpAfterSettle(streamType)
            } else {
                // Outside the window, any older stash is dropped so it cannot later overwrite this
                // newer index.
                settleMissedIndex.remove(streamType)
                accept(streamType, index)
            }
        }
    }

    /** 立即更新显示音量并排队写给系统；尚未拿到过档位的流只触发一次读取。 */
    override fun setVolume(streamType: StreamType, volume: Float, explicitPersist: Boolean) {
        // Before any index is known, the request is not stored; it only starts a read.
        if (!volumes.containsKey(streamType)) {
            refresh(streamType)
            return
        }

        val clamped = volume.coerceIn(0f, 1f)
        volumes[streamType] = clamped
        pending[streamType] = clamped

        // trySend on a conflated channel does not suspend, so this can be called from any thread.
        wake.trySend(Unit)
    }

    /** 把系统档位记进 [indexes] 与 [volumes]，并让该流退出相对调节。 */
    private fun accept(type: StreamType, systemIndex: Int) {
        val max = maxIndex(type)
        // Example: a reported 20 with max 15 is clamped to 15 and shown as 1.0.
        val index = systemIndex.coerceIn(0, max)
        indexes[type] = index
        // A real index means absolute set calls work again for this stream.
        relativeOnly -= type
        volumes[type] = if (max > 0) index.toFloat() / max else 0f
    }

    /** 等该流静默期结束，再补吸暂存的档位；没有暂存就重读一次。同一流只挂一个。 */
    private fun followUpAfterSettle(type: StreamType) {
        if (!settleFollowUp.add(type)) return
        scope.launch {
            try {
                // Polls once per window; it keeps waiting while the stream still has a queued
                // write.
                while (settling(type)) {
                    delay(SETTLE_WINDOW_MS)
                }
            } finally {
                // The stream is released before absorbing, so a later report can schedule a new
                // follow-up.
                settleFollowUp.remove(type)
            }
            // A stashed broadcast index is used in place of a fresh read.
            settleMissedIndex.remove(type)?.let { accept(type, it); return@launch }
            refresh(type)
        }
    }

    /** 每流的最大档位号；读取失败或不为正时按 15 格，结果缓存。 */
    private fun maxIndex(type: StreamType): Int = maxIndexes.getOrPut(type) {
        try {
            // A zero, negative or failed result falls back to 15, and getOrPut caches that
            // fallback, so max is not read again for this stream.
            timed("max") { system.max(type.toAndroid()) }.takeIf { it > 0 } ?: 15
        } catch (failure: RuntimeException) {
            audioLogger.w { "读取最大音量失败，按 15 格: $failure" }
            15
        }
    }

    /** 当前显示音量；还没条目时触发一次读取并先返回 0.5。 */
    override fun getVolume(streamType: StreamType): Float = volumes[streamType] ?: run {
        // Returns at once; the display value arrives later through accept.
        refresh(streamType)
        0.5f
    }

    companion object {
        private val audioLogger: Logger = logger("AndroidAudioManager")

        /** 单次系统调用达到这个耗时（ms）就算慢调用。 */
        private const val SLOW_CALL_MS = 1_000L

        /** 写入后的静默窗口（ms），也是跟进协程的轮询间隔。 */
        private const val SETTLE_WINDOW_MS = 300L

        @Volatile
        private var instance: AndroidAudioManager? = null

        /** 按 Android 的流常量找对应的 [StreamType]；没有对应时为 null。 */
        internal fun streamTypeOf(androidStream: Int): StreamType? =
            StreamType.entries.firstOrNull { it.toAndroid() == androidStream }

        /**
         * streamTypeOf is the reverse of this mapping and searches all entries in turn.
         */
        private fun StreamType.toAndroid(): Int = when (this) {
            StreamType.SYSTEM -> PlatformAudioManager.STREAM_SYSTEM
            StreamType.RING -> PlatformAudioManager.STREAM_RING
            StreamType.MUSIC -> PlatformAudioManager.STREAM_MUSIC
            StreamType.ALARM -> PlatformAudioManager.STREAM_ALARM
            StreamType.NOTIFICATION -> PlatformAudioManager.STREAM_NOTIFICATION
        }

        private fun create(context: Context): AndroidAudioManager {
            // The platform service is wrapped in SystemVolumeAccess so the core logic can be
            // driven by a test double.
            val audio = context.getSystemService(Context.AUDIO_SERVICE) as PlatformAudioManager
            val manager = AndroidAudioManager(
                object : SystemVolumeAccess {
                    override fun get(stream: Int): Int = audio.getStreamVolume(stream)

                    override fun max(stream: Int): Int = audio.getStreamMaxVolume(stream)

                    // Flags 0 requests no system volume UI or sound.
                    override fun set(stream: Int, index: Int) = audio.setStreamVolume(stream, index, 0)

                    // The step of +1 or -1 from writePending matches the platform's ADJUST_RAISE
                    // and ADJUST_LOWER values.
                    override fun adjust(stream: Int, direction: Int) =
                        audio.adjustStreamVolume(stream, direction, 0)
                },
            )
            try {
                ContextCompat.registerReceiver(
                    context,
                    object : BroadcastReceiver() {
                        override fun onReceive(receiverContext: Context, intent: Intent) {
                            // Missing extras default to -1, which maps to a null stream (all
                            // streams read again) or a negative index (that stream read again).
                            val stream = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1)
                            val index = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", -1)
                            manager.onSystemVolumeChanged(streamTypeOf(stream), index)
                        }
                    },
                    IntentFilter("android.media.VOLUME_CHANGED_ACTION"),
                    ContextCompat.RECEIVER_NOT_EXPORTED,
                )
            } catch (failure: RuntimeException) {
                // 注册失败不影响本 App 自己的写入和读取
                audioLogger.w { "注册音量变化广播失败，只靠本 App 写入和预取: $failure" }
            }
            // The manager is returned even if the receiver could not be registered; it then learns
            // of outside changes only through its own reads.
            return manager
        }

        /** 进程内单例；首次调用时用 applicationContext 创建并注册音量变化广播。 */
        fun of(context: Context): AndroidAudioManager =
            instance ?: synchronized(this) {
                // Double-checked locking on the volatile field; the application context is used so
                // the singleton does not hold a shorter-lived context.
                instance ?: create(context.applicationContext).also { instance = it }
            }
    }
}
