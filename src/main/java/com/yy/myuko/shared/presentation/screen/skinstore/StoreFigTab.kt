/*
 * Id, label and icon for one store tab.
 */
package com.yy.myuko.shared.presentation.screen.skinstore

data class StoreFigTab(
    val id: String,
    val label: String,
    val icon: StoreFigTabIcon,
)
