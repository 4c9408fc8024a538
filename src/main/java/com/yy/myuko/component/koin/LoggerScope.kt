/*
 * Typed view of one logger level entry in the shared KoinProperties.
 */
package com.yy.myuko.component.koin

import org.koin.core.logger.Level

/**
 * 作用域：app.logger 节点，level 写入 "<prefix>.level"。
 */
class LoggerScope(
    private val props: KoinProperties,
    private val prefix: String,
) {
    /**
     * A missing value, or one that is not a Level (a string, for instance), reads as the default
     * level of AppProperties.Logger.
     */
    var level: Level
        get() = props["$prefix.level"] as? Level ?: AppProperties.Logger().level
        set(value) {
            props.properties["$prefix.level"] = value
        }
}
