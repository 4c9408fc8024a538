package com.yy.myuko.component.ktor.addressing.rdic

/** 回程事件：按 [token] 找到发起它的调用。 */
internal sealed interface ResponseEvent {
    val token: String
}
