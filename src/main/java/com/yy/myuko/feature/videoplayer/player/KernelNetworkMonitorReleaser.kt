package com.yy.myuko.feature.videoplayer.player

import android.os.Handler
import android.os.Looper
import com.garlenex.player.di.SdkContainer
import java.lang.reflect.Field
import java.util.concurrent.ConcurrentHashMap

/**
 * 释放 `GarlenexPlayer` 实例时同时停掉其 SDK 容器中的网络监测（`SdkContainer.networkMonitor`）。
 *
 * 播放器的 `container` 字段不可直接访问，这里通过反射读取它并 `stop()`；任何环节失败（字段
 * 找不到 / 类型不符 / stop 抛错等）都吞掉并返回 false，不影响调用方的播放清理。
 */
internal object KernelNetworkMonitorReleaser {

    /**
     * 在 [main] 线程上执行 [stop] 并把结果交给 [onResult]：已在该线程时同步执行并返回 true，
     * 否则投递到队首并返回 false。
     */
    fun stopOnMain(
        main: Handler,
        stop: () -> Boolean,
        onResult: (Boolean) -> Unit,
    ): Boolean =
        if (Looper.myLooper() == main.looper) {
            // When already on main's looper, stop runs synchronously and onResult is called before
            // this returns.
            onResult(stop())
            true
        } else {
            // At the front of the queue, it runs ahead of messages already waiting on the main
            // thread.
            main.postAtFrontOfQueue { onResult(stop()) }
            false
        }

    // player 实例的成员布局跨构造恒定，反射成本只付一次（按 Class 缓存）：
    // 字段路径可查 → value 非 null；路径 broken → value null 且命中缓存不再查。
    class Lookup(val field: Field?)
    /**
     * Failed lookups are cached as a null field, so a class without the field is reflected on only
     * once.
     */
    private val fields = ConcurrentHashMap<Class<*>, Lookup>()

    private fun field(playerClass: Class<*>): Field? =
        fields.getOrPut(playerClass) {
            Lookup(
                runCatching {
                    // getDeclaredField sees only fields declared on this exact class, not
                    // inherited ones.
                    playerClass.getDeclaredField("container").apply { isAccessible = true }
                }.getOrNull(),
            )
        }.field

    /** 停掉 [player] 持有的 SDK 网络监测；反射路径失败或 stop() 抛错都返回 false（best-effort）。 */
    fun stop(player: Any): Boolean {
        return runCatching {
            // A missing field or a value that is not an SdkContainer returns false without calling
            // stop().
            val container = field(player.javaClass)?.get(player) as? SdkContainer
                ?: return@runCatching false
            container.networkMonitor.stop()
            true
        }.getOrDefault(false)
    }
}
