/*
 * Reads app.logger.level; a null or non-Level value falls back to the DEBUG default.
 */
package com.yy.myuko.component.koin

import org.koin.core.logger.Level

private val loggerDefaults by lazy { AppProperties.Logger() }

/**
 * 统一解析：逻辑键 -> Koin 属性键
 * level -> app.logger.level
 */
val KoinProperties.app_logger_level: Level
    get() = get("app.logger.level") as? Level ?: loggerDefaults.level
