/*
 * Reads and writes a single Boolean flag kept in KoinProperties at the prefix plus ".enabled".
 */
package com.yy.myuko.api.secure

import com.yy.myuko.component.koin.KoinProperties

class ApiEncryptionSdkPropertiesScope internal constructor(
  private val props: KoinProperties,
  private val prefix: String
) {
  var enabled: Boolean
    get() = props["$prefix.enabled"] as Boolean
    set(enabled) {
      props.properties["$prefix.enabled"] = enabled
    }
}
