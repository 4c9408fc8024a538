package com.yy.myuko.shared.data.welfare

import com.yy.myuko.shared.domain.welfare.model.PrivilegeSupplyConfig

/** The debug override of the privilege-supply config; this build sets none, so the server's config stands. */
object PrivilegeSupplyConfigDebug {
    fun apply(config: PrivilegeSupplyConfig): PrivilegeSupplyConfig = config
}
