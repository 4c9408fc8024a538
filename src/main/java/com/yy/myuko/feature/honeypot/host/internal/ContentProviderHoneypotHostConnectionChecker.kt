/*
 * Keeps the authorities and provider client used for host connection checks.
 */
package com.yy.myuko.feature.honeypot.host.internal

class ContentProviderHoneypotHostConnectionChecker(
    private val authorityProvider: () -> List<String>,
    private val providerClient: HoneypotHostProviderClient,
) : HoneypotHostConnectionChecker {

    /**
     * Built once on first access under a lock: [a, , a, b] becomes [a, b].
     */
    private val authorities by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        authorityProvider()
            .filter(String::isNotBlank)
            .distinct()
    }
}
