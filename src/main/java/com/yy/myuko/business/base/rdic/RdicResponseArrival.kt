package com.yy.myuko.business.base.rdic

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/** Put in a coroutine context to hear when a semantic call's response lands (with its op name). */
class RdicResponseArrival(val onArrival: (op: String) -> Unit) : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<RdicResponseArrival>
}
