package com.yy.myuko.api.secure

import com.yy.myuko.component.koin.KoinProperties

/**
 * The heartbeat flag is written to the key prefix.enabled.
 */
class ApiHeartbeatPropertiesScope internal constructor(
  private val props: KoinProperties,
  private val prefix: String
) {
  fun setEnabled(enabled: Boolean) {
    props.properties["$prefix.enabled"] = enabled
  }
}
