/*
 * Immutable row data: display text, an optional description and validity, and its filter group,
 * button and action.
 */
package com.yy.myuko.shared.presentation.screen.skinstore

/**
 * listKey falls back to id unless a caller passes another value.
 */
data class MineFigRow(
    val id: String,
    val kind: StoreFigCardKind,
    val glyph: String,
    val name: String,
    val typeLabel: String,
    val desc: String?,
    val validity: String?,
    val group: MineFigFilter,
    val button: MineFigButton,
    val action: MineFigAction,
    val listKey: String = id,
)
