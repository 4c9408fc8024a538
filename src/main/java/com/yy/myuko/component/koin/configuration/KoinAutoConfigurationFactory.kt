/*
 * Builds a KoinAutoConfiguration from lambdas, fixing the JVM class name; by default it always
 * matches with order Int.MAX_VALUE.
 */
@file:JvmName("KoinAutoConfigurationKt")

package com.yy.myuko.component.koin.configuration

fun koinAutoConfiguration(
    name: String = "?",
    order: Int = Int.MAX_VALUE,
    match: KoinAutoConfigurationScope.() -> Boolean = { true },
    configure: KoinAutoConfigurationScope.() -> Unit,
): KoinAutoConfiguration = object : KoinAutoConfiguration {
    override val name: String = name
    override val order: Int = order
    // Runs the lambda with the scope as receiver.
    override fun KoinAutoConfigurationScope.match(): Boolean = match.invoke(this)
    override fun KoinAutoConfigurationScope.configure() = configure.invoke(this)
}
