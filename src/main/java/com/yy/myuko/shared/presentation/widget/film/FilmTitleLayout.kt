package com.yy.myuko.shared.presentation.widget.film

import androidx.compose.ui.text.style.TextOverflow

/**
 * 标题文本的行数与截断方式。
 */
data class FilmTitleLayout(
    val maxLines: Int,
    val overflow: TextOverflow,
    private val reservedLines: Int,
)
