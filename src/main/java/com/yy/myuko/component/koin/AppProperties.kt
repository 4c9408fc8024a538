/*
 * Declares the logger default, level DEBUG, as a serializable settings class tagged with the
 * app.logger prefix key.
 */
package com.yy.myuko.component.koin

import kotlinx.serialization.Serializable
import org.koin.core.logger.Level

/**
 * app.* 的配置结构：**只放默认值**。
 * 逻辑键名在 DSL 里自行书写（例如 logger()）。
 */
class AppProperties {
    @Serializable
    @KoinPropInstance(preKey = "app.logger")
    data class Logger(
        val level: Level = Level.DEBUG,
    ) {
        companion object
    }
}
