package com.yy.myuko.api.secure

import com.yy.myuko.component.koin.KoinProperties

/**
 * Each setter stores its value in Koin properties under the key prefix.<name>.
 */
class ApiDeviceFingerprintPropertiesScope internal constructor(
  private val props: KoinProperties,
  private val prefix: String
) {
  fun setEnabled(enabled: Boolean) {
    props.properties["$prefix.enabled"] = enabled
  }

  fun setSpecialEdition(specialEdition: Boolean) {
    props.properties["$prefix.specialEdition"] = specialEdition
  }

  /**
   * The timeout is in milliseconds and stored as a Long.
   */
  fun setBootstrapTimeoutMs(timeoutMs: Long) {
    props.properties["$prefix.bootstrapTimeoutMs"] = timeoutMs
  }
}
