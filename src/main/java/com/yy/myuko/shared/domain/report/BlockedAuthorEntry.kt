package com.yy.myuko.shared.domain.report

/** 一条已屏蔽作者。
 *
 * [authorId] 屏蔽判定键；[blockedAtMs] 屏蔽时刻（epoch ms）；[nickname] 作者昵称——合并远端记录
 * （[RemoteBlockedAuthor]）时填入，其余路径默认为空串。 */
data class BlockedAuthorEntry(
    val authorId: String,
    val source: BlockedAuthorSource,
    val sample: String,
    val blockedAtMs: Long,
    val nickname: String = "",
)
