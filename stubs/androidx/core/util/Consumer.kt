// Stand-in for androidx.core.util.Consumer (androidx.core:core, Android only).
package androidx.core.util

fun interface Consumer<T> {
    fun accept(value: T)
}
