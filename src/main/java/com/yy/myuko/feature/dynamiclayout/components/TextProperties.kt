package com.yy.myuko.feature.dynamiclayout.components

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import com.yy.myuko.feature.dynamiclayout.models.ComponentProperties
import com.yy.myuko.feature.dynamiclayout.models.ModifierAware
import com.yy.myuko.feature.dynamiclayout.parser.TextOverflowSerializer
import com.yy.myuko.feature.dynamiclayout.parser.TextStyleSerializer
import kotlinx.serialization.Serializable

/**
 * TextComponent组件属性
 * 具体文本类型组件
 */
@Serializable
data class TextProperties(
    /**
     * text: Text内容
     */
    val text: String? = null,
    /**
     * textStyle: Text样式
     */
    @Serializable(TextStyleSerializer::class)
    val textStyle: TextStyle = TextStyle.Default,

    /**
     * 最大行数
     */
    val maxLines: Int = Int.MAX_VALUE,

    /**
     * 超出换行时的处理方式
     */
    @Serializable(TextOverflowSerializer::class)
    val overflow: TextOverflow = TextOverflow.Clip,

    override val modifier: ModifierProperties = ModifierProperties()
) : ComponentProperties, ModifierAware
