package com.yy.myuko.component.koin.configuration

/**
 * A library's default Koin definitions, applied in the Configuring phase after the app's own
 * modules are loaded: lower [order] first, and only when [match] accepts.
 */
interface KoinAutoConfiguration {
    val name: String
    val order: Int
    fun KoinAutoConfigurationScope.match(): Boolean
    fun KoinAutoConfigurationScope.configure()
}
