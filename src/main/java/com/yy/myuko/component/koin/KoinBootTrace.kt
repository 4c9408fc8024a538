/*
 * Replaceable trace hooks; begin takes a String, and both do nothing by default.
 */
package com.yy.myuko.component.koin

/**
 * 启动期追踪钩子。
 * 默认空实现。
 */
object KoinBootTrace {
    var begin: (String) -> Unit = { _ -> }
    var end: () -> Unit = {}
}
