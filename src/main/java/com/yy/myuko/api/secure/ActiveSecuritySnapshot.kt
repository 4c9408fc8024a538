/*
 * Immutable bundle tying a bootstrap config to its generation number and EncryptionSDK instance.
 */
package com.yy.myuko.api.secure

import com.yy.myuko.api.secure.bootstrap.BootstrapConfig
import com.yy.myuko.feature.encryptionsdk.EncryptionSDK

internal data class ActiveSecuritySnapshot(
  val config: BootstrapConfig,
  val generation: Long,
  val sdk: EncryptionSDK
)
