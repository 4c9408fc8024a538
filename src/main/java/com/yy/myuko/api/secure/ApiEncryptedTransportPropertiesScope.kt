package com.yy.myuko.api.secure

import com.yy.myuko.component.koin.KoinProperties

/**
 * Transport settings are stored as Koin properties under keys prefixed with prefix.
 */
class ApiEncryptedTransportPropertiesScope internal constructor(
  private val props: KoinProperties,
  private val prefix: String
) {
  fun setEnabled(enabled: Boolean) {
    props.properties["$prefix.enabled"] = enabled
  }

  fun setSdkAwaitTimeoutMs(timeoutMs: Long) {
    props.properties["$prefix.sdkAwaitTimeoutMs"] = timeoutMs
  }

  fun setRetryOnDecryptFailure(retryOnDecryptFailure: Boolean) {
    props.properties["$prefix.retryOnDecryptFailure"] = retryOnDecryptFailure
  }

  /**
   * Kept under its own key, separate from sdkAwaitTimeoutMs.
   */
  fun setRetryTimeoutMs(timeoutMs: Long) {
    props.properties["$prefix.retryTimeoutMs"] = timeoutMs
  }
}
