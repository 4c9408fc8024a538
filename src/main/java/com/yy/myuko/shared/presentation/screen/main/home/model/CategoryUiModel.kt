package com.yy.myuko.shared.presentation.screen.main.home.model

import androidx.compose.runtime.Immutable

// ---------------------------------------------------------------------------
//  Category
// ---------------------------------------------------------------------------

@Immutable
data class CategoryUiModel(
    val id: String,
    val name: String,
    val alias: String,
    val icon: String? = null
)
