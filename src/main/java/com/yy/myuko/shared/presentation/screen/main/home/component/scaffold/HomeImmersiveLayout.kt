/*
 * Records which home page content keys get immersive backing. A key listed in the scaffold's
 * contents uses its own flag, and any other key falls back to the default content's flag.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.scaffold

import androidx.compose.runtime.Immutable

/** 首页 page content 的沉浸式铺底解析结果。 */
@Immutable
internal data class HomeImmersiveLayout(
    private val contentKeys: Set<String>,
    private val immersiveContentKeys: Set<String>,
    private val defaultImmersive: Boolean,
) {
    val enabled: Boolean get() = defaultImmersive || immersiveContentKeys.isNotEmpty()

    /**
     * With contentKeys {a, b}, immersive {a} and default true, a is true, b is false and c is
     * true.
     */
    fun isImmersive(categoryId: String): Boolean = when {
        categoryId in contentKeys -> categoryId in immersiveContentKeys
        else -> defaultImmersive
    }

    companion object {
        val None = HomeImmersiveLayout(
            contentKeys = emptySet(),
            immersiveContentKeys = emptySet(),
            defaultImmersive = false,
        )
    }
}
