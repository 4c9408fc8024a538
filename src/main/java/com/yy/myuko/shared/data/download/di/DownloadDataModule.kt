/*
 * Registers the download data layer in a Koin module, with each binding a single so every consumer
 * gets one shared instance. Repository and store implementations are exposed under their domain
 * interfaces, and batch session state is backed by a Settings factory.
 */
package com.yy.myuko.shared.data.download.di

import com.russhwolf.settings.Settings
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.download.BatchDownloadRepositoryImpl
import com.yy.myuko.shared.data.download.DownloadRepositoryImpl
import com.yy.myuko.shared.data.download.LegacyIdMappingRepositoryImpl
import com.yy.myuko.shared.data.download.api.DownloadApi
import com.yy.myuko.shared.data.download.local.BatchDownloadSessionSettings
import com.yy.myuko.shared.domain.download.BatchDownloadRepository
import com.yy.myuko.shared.domain.download.BatchDownloadSessionStore
import com.yy.myuko.shared.domain.download.DownloadRepository
import com.yy.myuko.shared.domain.download.LegacyIdMappingRepository
import org.koin.dsl.bind
import org.koin.dsl.module

val DownloadDataModule = module {
    // Both dependencies are optional and resolved with getOrNull.
    single { DownloadApi(getOrNull<SemanticInvoker>(), getOrNull<AuthSessionManager>()) }
    // The bind adds DownloadRepository as a second lookup key for this same single instance, so
    // code that asks for the interface gets the implementation.
    single { DownloadRepositoryImpl(get()) } bind DownloadRepository::class
    single { BatchDownloadRepositoryImpl(get()) } bind BatchDownloadRepository::class
    // Resolving this store throws if no Settings.Factory is registered, unlike the getOrNull
    // lookups for DownloadApi.
    single { BatchDownloadSessionSettings(get<Settings.Factory>()) } bind BatchDownloadSessionStore::class
    single { LegacyIdMappingRepositoryImpl(get()) } bind LegacyIdMappingRepository::class
}
