/*
 * Koin wiring for hardware attestation. The common module builds the report API and the
 * coordinator; the platform module supplies the HwAttestationSource the coordinator resolves.
 */
package com.yy.myuko.shared.data.security.attestation.di

import com.yy.myuko.shared.data.security.attestation.HwAttestationApi
import com.yy.myuko.shared.data.security.attestation.HwAttestationCoordinator
import com.yy.myuko.shared.data.security.attestation.HwAttestationSource
import com.yy.myuko.shared.data.security.attestation.HwKeyAttestation
import org.koin.core.module.Module
import org.koin.dsl.module

/** Hardware attestation: report API and the once-per-process coordinator. */
val HwAttestationModule: Module = module {
    // The invoker and session manager are optional, and each is null when it is not registered.
    single { HwAttestationApi(getOrNull(), getOrNull()) }
    single { HwAttestationCoordinator(get(), get(), get()) }
}

/** The device's hardware key attestation. */
val HwAttestPlatformModule: Module = module {
    // The method reference serves as the fun interface's single method.
    single<HwAttestationSource> { HwAttestationSource(HwKeyAttestation::certificateChain) }
}
