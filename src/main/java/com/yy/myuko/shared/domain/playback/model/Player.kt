/*
 * Describes one player entry: its name, code, sort order, parse mode with its script, and whether
 * it plays only locally.
 */
package com.yy.myuko.shared.domain.playback.model

data class Player(
    val id: Int,
    val playerName: String,
    val playerCode: String,
    private val alias: String? = null,
    val sortOrder: Int,
    val parseMode: ParseMode,
    val parseScript: String,
    private val singleClarityDisplay: Boolean = false,
    val isLocalOnly: Boolean = false
)
