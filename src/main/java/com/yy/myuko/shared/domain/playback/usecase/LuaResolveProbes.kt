package com.yy.myuko.shared.domain.playback.usecase

/** Lua HTTP 阻塞调用探针（调试用）；正式构建不装。 */
fun luaBlockingCallProbe(): (() -> Unit)? = null

/** 脚本把虚拟机资源耗尽（内存或栈）：按解析失败处理，不让它打断调用方。 */
fun isLuaResourceExhaustion(e: Throwable): Boolean =
    e is OutOfMemoryError || e is StackOverflowError
