/*
 * Picks an author's display name: a non-blank nickname, else the viewer's own nickname when ids
 * match, else a fallback. The default blank selfId skips the self check.
 */
package com.yy.myuko.shared.domain.user

fun authorDisplayName(
    nickname: String,
    userId: String,
    selfId: String = "",
    selfNickname: String = "",
): String =
    nickname.takeIf { it.isNotBlank() }
        ?: if (selfId.isNotBlank() && userId == selfId && selfNickname.isNotBlank()) selfNickname
        else fallbackAuthorName(userId)

/**
 * Ids shorter than six characters are kept whole; for "1234567890" the suffix is "567890".
 */
fun fallbackAuthorName(userId: String): String =
    if (userId.isBlank()) "用户" else "用户${userId.takeLast(6)}"
