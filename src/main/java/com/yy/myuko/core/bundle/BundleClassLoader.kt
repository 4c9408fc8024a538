/*
 * Loads classes whose names match packagePrefixes from the bundle apk first, and sends all other
 * names straight to the parent loader.
 */
package com.yy.myuko.core.bundle

import dalvik.system.BaseDexClassLoader
import java.io.File

/**
 * 业务包类加载器：命中业务前缀的类**自身优先**加载（加锁），找不到再委派父加载器；
 * 非业务类直接向父加载器委派。
 */
class BundleClassLoader(
    apk: File,
    optimizedDir: File?,
    private val packagePrefixes: List<String>,
    parent: ClassLoader,
) : BaseDexClassLoader(apk.absolutePath, null, optimizedDir?.absolutePath, parent) {

    override fun loadClass(name: String, resolve: Boolean): Class<*> {
        // Names outside the prefixes skip findLoadedClass, and resolve is ignored on both paths.
        if (!owns(name)) return parent.loadClass(name)
        // The lock makes the loaded-check and findClass atomic, so two threads cannot both define
        // the same class.
        synchronized(this) {
            val loaded = findLoadedClass(name)
            if (loaded != null) return loaded
            // 自身优先；找不到再委派父。
            return try {
                findClass(name)
            } catch (e: ClassNotFoundException) {
                parent.loadClass(name)
            }
        }
    }

    fun owns(name: String): Boolean = packagePrefixes.any { name.startsWith(it) }
}
