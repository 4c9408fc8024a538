package com.yy.myuko.shared.presentation.res.icon.dynamic

import com.yy.myuko.feature.dynamiclayout.composer.componentType
import com.yy.myuko.feature.dynamiclayout.models.ComponentCategory
import com.yy.myuko.feature.dynamiclayout.models.ComponentTypes
import com.yy.myuko.feature.dynamiclayout.models.buildDynamicComponent
import com.yy.myuko.feature.dynamiclayout.support.ComponentRegistry

/**
 * VIP图标动态组件
 *
 * 使用动态属性（主色、副色、第三色）渲染VIP图标。
 */
fun ComponentRegistry.VipIcon() {
    +buildDynamicComponent<DynamicIconProps>(ComponentTypes.VipIcon, ComponentCategory.Leaf) {
        // Named color arguments mean this resolves to the composable VipIcon, not this no-argument
        // registry function; the three colors come from DynamicIconProps.
        VipIcon(
            brandColor = properties.mainColor,
            textAndIconColorPrimary = properties.secondColor,
            tint = properties.thirdColor
        )
    }
}

/**
 * 获取VipIcon组件类型
 */
val ComponentTypes.VipIcon by componentType()
