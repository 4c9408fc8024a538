package com.yy.myuko.shared.data.auth.local

/** 当前线程名，供日志标注。 */
fun currentThreadLabel(): String = Thread.currentThread().name
