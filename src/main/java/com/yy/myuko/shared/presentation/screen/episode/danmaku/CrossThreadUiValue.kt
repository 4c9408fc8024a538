/*
 * Holds one value in two forms: a volatile plain field and a Compose snapshot state. Writers on
 * any thread update both under one lock. UI code reads value and subscribes to changes, while
 * plainValue is read without subscribing.
 */
package com.yy.myuko.shared.presentation.screen.episode.danmaku

import androidx.compose.runtime.mutableStateOf
import kotlin.reflect.KProperty

/**
 * 可在任意线程写入、由 UI 按帧读取的值。[value] 经快照状态读取（Compose 读到即订阅），
 * [plainValue] 为不订阅的普通读取；写入串行执行，两者总是同时更新。
 */
class CrossThreadUiValue<T>(initial: T) {
    /**
     * Volatile, so plainValue readers on other threads see the newest write without taking the
     * lock.
     */
    @Volatile
    private var plain: T = initial
    private val state = mutableStateOf(initial)

    val value: T get() = state.value

    val plainValue: T get() = plain

    @Synchronized
    fun set(newValue: T) {
        plain = newValue
        state.value = newValue
    }

    /**
     * Reads and writes under the same lock as set, which is reentrant, so concurrent updates
     * cannot lose one another's transform.
     */
    @Synchronized
    fun update(transform: (T) -> T) {
        set(transform(plain))
    }

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T = value

    operator fun setValue(thisRef: Any?, property: KProperty<*>, newValue: T) = set(newValue)
}
