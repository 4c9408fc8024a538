package com.yy.myuko.business.skins.data.api

/** Gives what the client can render (version, patch, components, capability), read per request. */
fun interface UiClientInfoProvider {
    fun current(): UiClientInfo
}

/** The provider's info, or null without a provider or when it fails. */
fun currentOrNull(provider: UiClientInfoProvider?): UiClientInfo? = runCatching { provider?.current() }.getOrNull()
