package com.yy.myuko.shared.domain.user.model

/**
 * 用户称号。
 *
 * - [text]：称号正文
 * - [styleId]：样式标识
 * - [source]：称号来源
 */
data class UserTitle(
    val text: String,
    val styleId: String,
    val source: UserTitleSource
)

/**
 * The titles to show beside a name: membership titles are left out (the member badge shows
 * those), as are blank ones; the order is kept.
 */
fun List<UserTitle>.nonMemberTitlesForDisplay(): List<UserTitle> =
    filter { it.source != UserTitleSource.Member && it.text.isNotBlank() }

@JvmName("nonMemberTitlesOf")
fun nonMemberTitlesForDisplay(titles: List<UserTitle>): List<UserTitle> = titles.nonMemberTitlesForDisplay()
