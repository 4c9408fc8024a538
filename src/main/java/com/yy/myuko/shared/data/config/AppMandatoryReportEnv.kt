/*
 * Builds the env fields attached to mandatory reports, sampling the network fields and the login
 * state anew on each fields() call.
 */
package com.yy.myuko.shared.data.config

import com.yy.myuko.business.hotplug.mandatory.MandatoryReportEnv
import com.yy.myuko.business.hotplug.mandatory.MandatoryReportEnvFields
import com.yy.myuko.shared.data.network.report.IpSwitchReportNetworkFields
import com.yy.myuko.shared.domain.auth.model.LoginState

/** 强制上报的 env：当下的网络类型与运营商，登录时带上 userId。 */
class AppMandatoryReportEnv(
    private val networkFields: IpSwitchReportNetworkFields,
    private val loginState: () -> LoginState,
) : MandatoryReportEnv {
    override fun fields(): MandatoryReportEnvFields {
        val net = networkFields.collect()
        // netType and carrier are null when the collected map lacks the "net" or "carrier" key;
        // userId is null for any login state other than LoggedIn.
        return MandatoryReportEnvFields(
            netType = net["net"],
            carrier = net["carrier"],
            userId = (loginState() as? LoginState.LoggedIn)?.userId,
        )
    }
}
