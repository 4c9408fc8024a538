/*
 * Holds state objects by id and flattens them into one list for saving. After a restore they come
 * back only as raw values in restoredRawStates. Each getOrCreate call turns one raw value into a
 * live entry through its saver, or runs the initializer. Saving writes live entries first, then
 * raw values that nothing has claimed yet, so state not requested since the restore is kept.
 */
package com.yy.myuko.core.ui.foundation.state

import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.SaverScope
import androidx.compose.runtime.saveable.listSaver

/**
 * 类似 [rememberSaveable] 实现的配置变更保留状态管理的通用类，支持手动记住和获取所有需要保留状态。
 */
class SaverStateManager(
    private val restoredRawStates: MutableMap<String, Any?> = mutableMapOf()
) {

    /**
     * Pairs a state with its saver so the whole list can be saved without knowing each state's
     * type.
     */
    class StateEntry<T : Any>(
        val id: String,
        val state: T,
        private val saver: Saver<T, *>
    ) {
        @Suppress("UNCHECKED_CAST")
        fun save(scope: SaverScope): Any? = with(saver as Saver<T, Any>) { scope.save(state) }
    }

    private val entries = mutableListOf<StateEntry<*>>()

    /**
     * 根据 id 获取注册的状态值
     */
    @Suppress("UNCHECKED_CAST")
    operator fun <T : Any> get(id: String): T? {
        // Returns null both when no entry has this id and when the stored state is not of type T.
        val state = entries.find { it.id == id }?.state
        return state as? T
    }

    companion object {
        /**
         * 创建可保存的 [SaverStateManager] 的 [Saver] 实例。
         *
         * 使用 [listSaver] 将内部持有的所有状态聚合并序列化。
         */
        fun saver(): Saver<SaverStateManager, *> = listSaver(
            save = { manager ->
                buildList {
                    // Entries whose saver returns null are left out, so after a restore they come
                    // back through their initializer.
                    manager.entries.forEach { entry ->
                        val savedValue = entry.save(this@listSaver)
                        if (savedValue != null){
                            add(entry.id)
                            add(savedValue)
                        }
                    }
                    // Carries forward raw values never claimed by getOrCreate. Ids that now have a
                    // live entry are skipped so they are not written twice.
                    manager.restoredRawStates.forEach { (id, raw) ->
                        if (raw != null && manager.entries.none { it.id == id }) {
                            add(id)
                            add(raw)
                        }
                    }
                }
            },
            restore = { list ->
                val rawStates = mutableMapOf<String, Any?>()
                for (i in 0 until list.size - 1 step 2) {
                    // Reads the list as id-value pairs, e.g. ["a", x, "b", y] gives a to x and b
                    // to y. A trailing odd element is ignored.
                    val id = list[i] as String
                    val savedValue = list[i + 1]
                    rawStates[id] = savedValue
                }
                SaverStateManager(rawStates)
            }
        )
    }

    /**
     * 尝试获取已有状态，如果不存在，使用给定初始化器创建新状态并存储。
     *
     * @param saver 该状态的序列化器
     * @param id 此状态在管理器中的唯一标识 ID
     * @param initializer 状态不存在时的初始化 lambda
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> getOrCreate(
        saver: Saver<T, *>,
        id: String,
        initializer: () -> T,
    ): T {
        entries.find { it.id == id }?.let {
            return it.state as T
        }
        // The raw value is removed only when restore succeeds. If restore returns null, the
        // initializer runs and the raw value stays.
        val state = restoredRawStates[id]?.let {
            (saver as Saver<T, Any>).restore(it)?.also { restoredRawStates.remove(id) }
        } ?: initializer()
        entries.add(StateEntry(id, state, saver))
        return state
    }
}
