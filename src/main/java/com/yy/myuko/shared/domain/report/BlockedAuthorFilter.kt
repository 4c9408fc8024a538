package com.yy.myuko.shared.domain.report

/** [items] less those whose author [accountId] has blocked; the list itself when nothing is blocked. */
fun <T> BlockedAuthorStore.filter(accountId: String, items: List<T>, authorOf: (T) -> String): List<T> {
    val blocked = snapshot(accountId)
    if (blocked.isEmpty()) return items
    return items.filter { authorOf(it) !in blocked }
}
