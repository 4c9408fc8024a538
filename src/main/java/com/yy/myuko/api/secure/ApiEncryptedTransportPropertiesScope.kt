/*
 * Typed view over four encrypted-transport settings in KoinProperties, each keyed as the prefix
 * followed by the property name. For example, with prefix p, sdkAwaitTimeoutMs lives at
 * p.sdkAwaitTimeoutMs. Setters store values directly, and getters cast them back to Boolean or
 * Long.
 */
package com.yy.myuko.api.secure

import com.yy.myuko.component.koin.KoinProperties

class ApiEncryptedTransportPropertiesScope internal constructor(
  private val props: KoinProperties,
  private val prefix: String
) {
  var enabled: Boolean
    get() = props["$prefix.enabled"] as Boolean
    set(enabled) {
      props.properties["$prefix.enabled"] = enabled
    }

  var sdkAwaitTimeoutMs: Long
    get() = props["$prefix.sdkAwaitTimeoutMs"] as Long
    set(timeoutMs) {
      props.properties["$prefix.sdkAwaitTimeoutMs"] = timeoutMs
    }

  var retryOnDecryptFailure: Boolean
    get() = props["$prefix.retryOnDecryptFailure"] as Boolean
    set(retryOnDecryptFailure) {
      props.properties["$prefix.retryOnDecryptFailure"] = retryOnDecryptFailure
    }

  var retryTimeoutMs: Long
    get() = props["$prefix.retryTimeoutMs"] as Long
    set(timeoutMs) {
      props.properties["$prefix.retryTimeoutMs"] = timeoutMs
    }
}
