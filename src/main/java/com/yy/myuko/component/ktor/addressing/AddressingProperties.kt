/*
 * Holds the addressing settings with their defaults, the HTTP methods a request race may use, and
 * a small builder that reads and writes one of these settings as flat "addressing.<field>" entries
 * in KoinProperties. Only raceEnabled has a builder property. Its getter falls back to the data
 * class default when no usable value is stored.
 */
package com.yy.myuko.component.ktor.addressing

import com.yy.myuko.component.koin.KoinPropInstance
import com.yy.myuko.component.koin.KoinProperties
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * addressing.*: the native addressing client's credentials (blank = addressing off) and the
 * plugin's tunables, with the plugin's defaults.
 */
@Serializable
@KoinPropInstance(preKey = "addressing")
data class AddressingProperties(
    val appId: String = "",
    val initConfigB64: String = "",
    val resolveTimeoutMs: Long = 10_000L,
    val maxAttempts: Int = 3,
    val reviveMinIntervalMs: Long = 30_000L,
    val raceEnabled: Boolean = false,
    val raceStaggerMs: Long = 300L,
    val raceMaxConcurrent: Int = 2,
    val raceMethods: List<AddressingRaceMethod> =
        listOf(AddressingRaceMethod.Get, AddressingRaceMethod.Head, AddressingRaceMethod.Options),
)

/** The HTTP methods a request race may take part in. */
@Serializable
enum class AddressingRaceMethod {
    /**
     * The SerialName values are the upper-case method names that the configuration uses, for
     * example "GET", and they map onto these constants.
     */
    @SerialName("GET") Get,
    @SerialName("HEAD") Head,
    @SerialName("OPTIONS") Options,
    @SerialName("POST") Post,
    @SerialName("PUT") Put,
    @SerialName("PATCH") Patch,
    @SerialName("DELETE") Delete,
    @SerialName("TRACE") Trace,
}

/**
 * 作用域：addressing 节点，键为 "<prefix>.<字段>"。
 */
class AddressingPropertiesScope(
    private val props: KoinProperties,
    private val prefix: String,
) {
    /**
     * A missing entry or a value that is not a Boolean falls back to
     * AddressingProperties().raceEnabled, which is false.
     */
    var raceEnabled: Boolean
        get() = props["$prefix.raceEnabled"] as? Boolean ?: AddressingProperties().raceEnabled
        set(value) {
            // The setter writes into the backing properties map directly under the same prefixed
            // key that the getter reads.
            props.properties["$prefix.raceEnabled"] = value
        }
}

/**
 * 顶层入口：键前缀 "addressing"。
 */
fun KoinProperties.addressing(block: AddressingPropertiesScope.() -> Unit) {
    // The key prefix is fixed here, so addressing { raceEnabled = true } stores
    // "addressing.raceEnabled".
    AddressingPropertiesScope(this, "addressing").block()
}
