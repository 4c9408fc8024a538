/*
 * Bundles main title lines, AuthTextSegment subtitle pieces and a flag for showing the decor icon.
 */
package com.yy.myuko.shared.domain.auth.model

data class AuthTitleConfig(
    val mainTitleLines: List<String>,
    val subTitleSegments: List<AuthTextSegment>,
    val showDecorIcon: Boolean,
)
