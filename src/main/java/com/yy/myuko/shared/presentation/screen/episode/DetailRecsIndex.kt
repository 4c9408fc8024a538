/*
 * Serializable holder for a list of string ids; an absent field decodes as empty.
 */
package com.yy.myuko.shared.presentation.screen.episode

import kotlinx.serialization.Serializable

@Serializable
data class DetailRecsIndex(val ids: List<String> = emptyList())
