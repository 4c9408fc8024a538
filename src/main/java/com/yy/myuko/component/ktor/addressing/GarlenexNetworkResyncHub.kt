package com.yy.myuko.component.ktor.addressing

import kotlinx.atomicfu.atomic
import kotlinx.atomicfu.update

/**
 * 网络恢复后的业务 resync 注册表。
 *
 * [request] 只转发 reason 字符串；单个 listener 抛错不影响其他 listener。
 */
class GarlenexNetworkResyncHub {

    /**
     * An immutable list swapped atomically, so request iterates a snapshot while register and
     * unregister run concurrently.
     */
    private val listeners = atomic<List<(String) -> Unit>>(emptyList())

    /**
     * 注册一个 resync 回调。返回取消注册的闭包。
     */
    fun register(listener: (String) -> Unit): () -> Unit {
        listeners.update { it + listener }
        return {
            // Removes by identity, so a listener registered twice is dropped entirely by one
            // unregister.
            listeners.update { all -> all.filter { it !== listener } }
        }
    }

    /**
     * 触发所有已注册的 resync 回调。
     *
     * @return 返回回调总数（含执行失败的）。
     */
    fun request(reason: String): Int {
        val all = listeners.value
        all.forEach { onResync ->
            runCatching { onResync(reason) }
        }
        return all.size
    }
}
