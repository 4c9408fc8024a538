/*
 * Holds membership color token strings decoded through kotlinx.serialization, with no logic of its
 * own.
 */
package com.yy.myuko.shared.data.membership.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON missing a key still decodes, giving an empty string or an
 * empty list.
 */
@Serializable
data class MemberColorTokensApiData(
    val buttonBg: String = "",
    val buttonText: String = "",
    val buttonText2: String = "",
    val page: String = "",
    val textButtonPrimary: String = "",
    val textButtonSecondary: String = "",
    val labelBg: String = "",
    val textIcon: List<String> = emptyList(),
    val buttonIconLabelBorder: List<String> = emptyList(),
    val borderContainerBg: List<String> = emptyList(),
)
