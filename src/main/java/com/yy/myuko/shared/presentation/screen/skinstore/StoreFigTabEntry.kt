/*
 * Pairs a store tab with the SelectCategory action it sends.
 */
package com.yy.myuko.shared.presentation.screen.skinstore

data class StoreFigTabEntry(
    val tab: StoreFigTab,
    val action: SkinStoreAction.SelectCategory,
)
