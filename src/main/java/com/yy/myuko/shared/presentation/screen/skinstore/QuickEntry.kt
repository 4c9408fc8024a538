package com.yy.myuko.shared.presentation.screen.skinstore

/**
 * Private to this file; targetTab is a plain Int, not a tab object.
 */
private data class QuickEntry(
    val icon: QuickEntryIcon,
    val label: String,
    val targetTab: Int,
)
