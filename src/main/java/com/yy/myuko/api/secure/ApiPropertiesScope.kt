/*
 * Routes configuration into named sections: each method builds a child scope whose prefix is this
 * scope's prefix, a dot and the section name, then runs the caller's block on that child. Every
 * child shares the same KoinProperties, so values set in any section land in one store. The scope
 * keeps only the store and its prefix. Each call creates a fresh child over that store, so
 * sections can be entered in any order.
 */
package com.yy.myuko.api.secure

import com.yy.myuko.component.koin.KoinProperties

class ApiPropertiesScope(
    private val props: KoinProperties,
    private val prefix: String,
) {

    fun appconfig(block: ApiAppConfigPropertiesScope.() -> Unit) {
        // With the "api" root, this child's prefix is "api.appconfig", and its keys read
        // "api.appconfig.<name>".
        val scope = ApiAppConfigPropertiesScope(props, "$prefix.appconfig")
        scope.block()
    }

    fun bootstrap(block: ApiBootstrapPropertiesScope.() -> Unit) {
        val scope = ApiBootstrapPropertiesScope(props, "$prefix.bootstrap")
        scope.block()
    }

    fun deviceFingerprint(block: ApiDeviceFingerprintPropertiesScope.() -> Unit) {
        // Camel case is kept in the key, giving "api.deviceFingerprint".
        val scope = ApiDeviceFingerprintPropertiesScope(props, "$prefix.deviceFingerprint")
        scope.block()
    }

    fun encryptedTransport(block: ApiEncryptedTransportPropertiesScope.() -> Unit) {
        val scope = ApiEncryptedTransportPropertiesScope(props, "$prefix.encryptedTransport")
        scope.block()
    }

    fun encryptionSdk(block: ApiEncryptionSdkPropertiesScope.() -> Unit) {
        val scope = ApiEncryptionSdkPropertiesScope(props, "$prefix.encryptionSdk")
        scope.block()
    }

    fun heartbeat(block: ApiHeartbeatPropertiesScope.() -> Unit) {
        val scope = ApiHeartbeatPropertiesScope(props, "$prefix.heartbeat")
        scope.block()
    }

    fun renegotiate(block: ApiRenegotiatePropertiesScope.() -> Unit) {
        val scope = ApiRenegotiatePropertiesScope(props, "$prefix.renegotiate")
        scope.block()
    }

    fun security(block: ApiSecurityPropertiesScope.() -> Unit) {
        val scope = ApiSecurityPropertiesScope(props, "$prefix.security")
        scope.block()
    }

    fun signRetry(block: ApiSignRetryPropertiesScope.() -> Unit) {
        val scope = ApiSignRetryPropertiesScope(props, "$prefix.signRetry")
        scope.block()
    }
}
