/*
 * Starts the property DSL at the app prefix and runs the block inside an AppPropertiesScope.
 */
package com.yy.myuko.component.koin

private val loggerDefaults by lazy {
    AppProperties.Logger()
}

/**
 * 顶层入口：面向应用。调用者不需要手写任何 Koin/属性前缀。
 */
fun KoinProperties.app(block: AppPropertiesScope.() -> Unit) {
    AppPropertiesScope(
        props = this,
        prefix = "app"
    ).block()
}
