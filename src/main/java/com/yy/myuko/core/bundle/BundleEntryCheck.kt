package com.yy.myuko.core.bundle

/**
 * 入口组件校验：声明入口须属业务包前缀、且由业务 loader 加载
 * （而非委派宿主得到同名宿主实现）。返回 null 为通过，否则为错误码——不抛异常，失败走返回值。
 *
 * [loader] 为业务 classloader，[owns] 判定前缀命中。
 */
internal object BundleEntryCheck {
    fun verify(loader: ClassLoader, entryClass: String, owns: (String) -> Boolean): String? {
        // The prefix is checked first, so an outside name never triggers class loading.
        if (!owns(entryClass)) return "entry_outside_prefixes"
        val c = try {
            loader.loadClass(entryClass)
        } catch (t: Throwable) {
            return "entry_load:${t.javaClass.simpleName}"
        }
        // 经业务 classloader 自身加载，classLoader 必为该 loader；若委派父加载则为宿主 loader。
        if (c.classLoader !== loader) return "entry_wrong_loader"
        return null
    }
}
