/*
 * Registers a leaf dynamic-layout component under the RankFlagBadge type key. The component's body
 * reads the bound "rank" value and renders the RankFlagBadge composable with it.
 */
package com.yy.myuko.shared.presentation.widget.film

import androidx.compose.runtime.getValue
import com.yy.myuko.feature.dynamiclayout.composer.ComponentType
import com.yy.myuko.feature.dynamiclayout.composer.componentTypeAny
import com.yy.myuko.feature.dynamiclayout.composition.LocalBindsValue
import com.yy.myuko.feature.dynamiclayout.models.ComponentCategory
import com.yy.myuko.feature.dynamiclayout.models.ComponentProperties
import com.yy.myuko.feature.dynamiclayout.models.ComponentTypes
import com.yy.myuko.feature.dynamiclayout.models.buildDynamicComponent
import com.yy.myuko.feature.dynamiclayout.support.ComponentRegistry

// ============== 组件绑定 ============

val ComponentTypes.RankFlagBadge: ComponentType by componentTypeAny()

/**
 * 注册榜单角标组件，排名取自绑定值 "rank"。
 */
fun ComponentRegistry.RankFlagBadge() {
    +buildDynamicComponent<ComponentProperties>(
        type = ComponentTypes.RankFlagBadge,
        category = ComponentCategory.Leaf,
    ) {
        // The binding is read as Int?, so the badge composable must accept a null rank.
        val rank by LocalBindsValue.current.get<Int?>("rank")
        // This calls the composable overload that takes the rank, not this no-argument registry
        // extension of the same name.
        RankFlagBadge(rank)
    }
}
