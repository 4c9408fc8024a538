/*
 * Records handled pull orders by ticket string, queried through isDone.
 */
package com.yy.myuko.shared.data.diag

/** 已处理过的远程拉取指令（按 ticket 记）。 */
interface DiagPullStore {
    fun isDone(ticket: String): Boolean

    fun markDone(ticket: String)
}
