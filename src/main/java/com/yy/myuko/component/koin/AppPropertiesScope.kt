/*
 * Carries the current key prefix; logger() appends .logger, so app becomes app.logger for
 * LoggerScope.
 */
package com.yy.myuko.component.koin

/**
 * 作用域：在 app 下再分 logger 节点。
 */
class AppPropertiesScope(
    private val props: KoinProperties,
    private val prefix: String
) {
    fun logger(block: LoggerScope.() -> Unit) {
        LoggerScope(props, "$prefix.logger").block()
    }
}
