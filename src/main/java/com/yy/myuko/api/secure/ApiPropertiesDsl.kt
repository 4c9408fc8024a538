/*
 * Serves as the entry point of a nested configuration builder: calling api { } on a KoinProperties
 * runs the block on a scope rooted at the "api" key prefix, and nested sections extend that
 * prefix. The private values are default ApiProperties section instances, each built only when
 * first accessed.
 */
package com.yy.myuko.api.secure

import com.yy.myuko.component.koin.KoinProperties

private val _apiSecurityPropertiesDefaults by lazy { ApiProperties.ApiSecurityProperties() }
private val _apiAppConfigPropertiesDefaults by lazy { ApiProperties.ApiAppConfigProperties() }
private val _apiBootstrapPropertiesDefaults by lazy { ApiProperties.ApiBootstrapProperties() }
private val _apiDeviceFingerprintPropertiesDefaults by lazy { ApiProperties.ApiDeviceFingerprintProperties() }
private val _apiEncryptionSdkPropertiesDefaults by lazy { ApiProperties.ApiEncryptionSdkProperties() }
private val _apiEncryptedTransportPropertiesDefaults by lazy { ApiProperties.ApiEncryptedTransportProperties() }
private val _apiHeartbeatPropertiesDefaults by lazy { ApiProperties.ApiHeartbeatProperties() }
private val _apiRenegotiatePropertiesDefaults by lazy { ApiProperties.ApiRenegotiateProperties() }
private val _apiSignRetryPropertiesDefaults by lazy { ApiProperties.ApiSignRetryProperties() }
private val _apiHttpLoggingPropertiesDefaults by lazy { ApiProperties.ApiHttpLoggingProperties() }

fun KoinProperties.api(block: ApiPropertiesScope.() -> Unit) {
    // Keys set inside the block start with "api", so renegotiate's enabled flag becomes
    // "api.renegotiate.enabled".
    val scope = ApiPropertiesScope(this, "api")
    scope.block()
}
