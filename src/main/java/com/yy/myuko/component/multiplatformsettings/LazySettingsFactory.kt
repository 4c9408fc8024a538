package com.yy.myuko.component.multiplatformsettings

import com.russhwolf.settings.Settings

/**
 * [Settings.Factory] 装饰器:把 [delegate] 的真正 create 推迟到返回的 [Settings] 首次访问时,
 * 并在 create 前回调 [onOpen](预热记录用)。
 */
internal class LazySettingsFactory(
    private val delegate: Settings.Factory,
    private val onOpen: (name: String?) -> Unit,
) : Settings.Factory {
    /**
     * onOpen runs before delegate.create inside the deferred block, so the name is recorded even
     * if create throws.
     */
    override fun create(name: String?): Settings =
        LazySettings { onOpen(name); delegate.create(name) }
}
