package com.yy.myuko.component.koin.configuration

/**
 * Holder of the boot's well-known qualifiers; each component adds its own as extensions
 * (KoinBootQualifiers.ktorJsonQualifier, KoinBootQualifiers.apiAuthPlugin ...).
 */
object KoinBootQualifiers
