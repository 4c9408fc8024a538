package com.yy.myuko.feature.videoplayer.player

import java.lang.reflect.Field

/** Finds the first object of [type] held in a field of [owner] or of the objects its fields hold. */
private fun findHeld(owner: Any, type: Class<*>, depth: Int = 2): Any? {
    var cls: Class<*>? = owner.javaClass
    val fields = ArrayList<Field>()
    while (cls != null && cls != Any::class.java) {
        fields += cls.declaredFields
        cls = cls.superclass
    }
    for (field in fields) {
        val value = runCatching { field.isAccessible = true; field.get(owner) }.getOrNull() ?: continue
        if (type.isInstance(value)) return value
    }
    if (depth <= 0) return null
    for (field in fields) {
        if (field.type.isPrimitive || field.type.name.startsWith("java.")) continue
        val value = runCatching { field.get(owner) }.getOrNull() ?: continue
        findHeld(value, type, depth - 1)?.let { return it }
    }
    return null
}

/**
 * Hands the gateway's transport byte count to the kernel's fallback manager, which reads it to
 * tell a slow transport from a stuck engine. The kernel's builds differ, so the manager (of
 * [managerClass], found in the kernel) is bound through its `setTransportBytesProvider` when it has
 * one; returns whether it was bound.
 */
internal object TransportBytesProviderWiring {
    fun install(kernel: Any, managerClass: Class<*>, provider: () -> Long?): Boolean = runCatching {
        val manager = findHeld(kernel, managerClass) ?: return false
        val setter = managerClass.methods.firstOrNull {
            it.name == "setTransportBytesProvider" && it.parameterTypes.size == 1 &&
                it.parameterTypes[0].isAssignableFrom(Function0::class.java)
        } ?: return false
        setter.invoke(manager, provider)
        true
    }.getOrDefault(false)
}

/**
 * Turns off the kernel's direct-out thumbnail path (a second decoder for preview frames), where the
 * kernel's build has the `setDirectThumbEnabled` switch; returns whether it was turned off.
 */
internal object KernelDirectThumbOff {
    fun apply(kernel: Any): Boolean = runCatching {
        val setter = kernel.javaClass.methods.firstOrNull {
            it.name == "setDirectThumbEnabled" && it.parameterTypes.contentEquals(arrayOf(Boolean::class.javaPrimitiveType))
        } ?: return false
        setter.invoke(kernel, false)
        true
    }.getOrDefault(false)
}
