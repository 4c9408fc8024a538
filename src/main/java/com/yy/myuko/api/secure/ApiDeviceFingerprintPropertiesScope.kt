/*
 * Writes device fingerprint settings into KoinProperties under keys built from the prefix. The
 * enabled flag and bootstrapTimeoutMs can be read back through casts, while specialEdition can
 * only be set here.
 */
package com.yy.myuko.api.secure

import com.yy.myuko.component.koin.KoinProperties

class ApiDeviceFingerprintPropertiesScope internal constructor(
  private val props: KoinProperties,
  private val prefix: String
) {
  /** Property form of [setEnabled], for `enabled = ...` in the properties DSL. */
  var enabled: Boolean
    get() = props["$prefix.enabled"] as Boolean
    /**
     * The JVM name keeps this setter from clashing with the explicit setEnabled(Boolean) function,
     * which has the same JVM signature.
     */
    @JvmName("assignEnabled") set(value) = setEnabled(value)

  fun setEnabled(enabled: Boolean) {
    props.properties["$prefix.enabled"] = enabled
  }

  fun setSpecialEdition(specialEdition: Boolean) {
    props.properties["$prefix.specialEdition"] = specialEdition
  }

  var bootstrapTimeoutMs: Long
    get() = props["$prefix.bootstrapTimeoutMs"] as Long
    set(timeoutMs) {
      props.properties["$prefix.bootstrapTimeoutMs"] = timeoutMs
    }
}
