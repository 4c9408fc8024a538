package com.yy.myuko.core.system

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/** Something that owns a scope for work in the background. */
interface HasBackgroundScope {
    val backgroundScope: CoroutineScope
}

/** A [HasBackgroundScope] whose scope runs on [context]; one failing job does not cancel others. */
class BackgroundScope(context: CoroutineContext = Dispatchers.Default) : HasBackgroundScope {
    override val backgroundScope: CoroutineScope = CoroutineScope(SupervisorJob() + context)
}

fun HasBackgroundScope.launchInBackground(
    context: CoroutineContext = EmptyCoroutineContext,
    block: suspend CoroutineScope.() -> Unit,
): Job = backgroundScope.launch(context, block = block)
