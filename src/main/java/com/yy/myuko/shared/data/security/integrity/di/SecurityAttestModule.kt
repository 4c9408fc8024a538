/*
 * Koin wiring for the cold-start integrity attestation: the API, the coordinator, the
 * official-guide notifier and overlay, and the dismiss store they read. The private store keeps
 * the suppression cutoff as a single long under a fixed key in its own "officialGuide" settings.
 */
package com.yy.myuko.shared.data.security.integrity.di

import com.russhwolf.settings.Settings
import com.yy.myuko.core.ui.foundation.overlay.OverlayProvider
import com.yy.myuko.shared.data.security.integrity.AndroidIntegrityInspector
import com.yy.myuko.shared.data.security.integrity.IntegrityInspector
import com.yy.myuko.shared.data.security.integrity.OfficialGuideDismissStore
import com.yy.myuko.shared.data.security.integrity.OfficialGuideNotifier
import com.yy.myuko.shared.data.security.integrity.SecurityAttestApi
import com.yy.myuko.shared.data.security.integrity.SecurityAttestCoordinator
import com.yy.myuko.shared.presentation.security.OfficialGuideOverlay
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

/** The cold-start attestation: API, coordinator and the "go official" guide with its dismiss store. */
val securityAttestModule: Module = module {
    single { SecurityAttestApi(getOrNull(), getOrNull()) }
    // The store is a singleton over its own named settings, kept apart from the other settings
    // stores.
    single<OfficialGuideDismissStore> { SettingsOfficialGuideDismissStore(get<Settings.Factory>().create("officialGuide")) }
    single { OfficialGuideNotifier(get()) }
    // Also bound to OverlayProvider, so it can be resolved under that type as well.
    single { OfficialGuideOverlay(get()) } bind OverlayProvider::class
    // forcedVerdict always yields null in this wiring. The fourth argument is resolved with
    // getOrNull, so it is null when it is not registered.
    single { SecurityAttestCoordinator(get(), get(), get(), getOrNull(), forcedVerdict = { null }) }
}

/** The Android integrity inspector. */
val integrityInspectorPlatformModule: Module = module {
    single<IntegrityInspector> { AndroidIntegrityInspector(get(), get()) }
}

private class SettingsOfficialGuideDismissStore(private val settings: Settings) : OfficialGuideDismissStore {
    /**
     * Stays null until the first setSuppressedUntilMs. getLongOrNull keeps "never stored" apart
     * from a stored 0.
     */
    override fun suppressedUntilMs(): Long? = settings.getLongOrNull(KEY)

    override fun setSuppressedUntilMs(untilMs: Long) {
        settings.putLong(KEY, untilMs)
    }

    private companion object {
        const val KEY = "suppressedUntilMs"
    }
}
