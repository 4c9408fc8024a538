/*
 * A Koin module that builds one DiagController singleton. It wires a DiagReporter to pull and gate
 * stores under filesDir/diag, an IO coroutine scope, and identity and config lambdas. Dependencies
 * are looked up with getOrNull when a lambda runs. When DeviceProvider, the login use case or
 * ClientConfigApi is not registered, the result is a null id or a null config rather than an
 * exception.
 */
package com.yy.myuko.shared.data.diag.di

import android.content.Context
import com.yy.myuko.shared.data.config.api.ClientConfigApi
import com.yy.myuko.shared.data.diag.DiagController
import com.yy.myuko.shared.data.diag.DiagHub
import com.yy.myuko.shared.data.diag.DiagIdentity
import com.yy.myuko.shared.data.diag.DiagReporter
import com.yy.myuko.shared.data.diag.BasicDiagFacts
import com.yy.myuko.shared.data.diag.FileDiagGateStore
import com.yy.myuko.shared.data.diag.FileDiagPullStore
import com.yy.myuko.feature.deviceinfo.DeviceProvider
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.auth.usecase.ObserveLoginStateUseCase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.io.files.Path
import org.koin.dsl.module
import java.io.File

val diagDataModule = module {
    single {
        // The Koin instance is captured so that the lambdas below resolve their dependencies each
        // time they run, not once at creation.
        val koin = getKoin()
        // The pull store and the gate store share this directory.
        val dir = Path(File(get<Context>().filesDir, "diag").absolutePath)
        // Read at each report, so the ids follow logins and logouts.
        val identity: suspend () -> DiagIdentity = {
            DiagIdentity(
                deviceId = koin.getOrNull<DeviceProvider>()?.deviceId,
                userId = (koin.getOrNull<ObserveLoginStateUseCase>()?.current() as? LoginState.LoggedIn)?.userId,
            )
        }
        // DiagHub.facts is read once, when the singleton is created; if boot has not published
        // facts by then, this reporter keeps BasicDiagFacts. The ring log is passed as a lambda
        // instead, so a ring log installed later is still seen. The SupervisorJob keeps one failed
        // child from cancelling the whole scope.
        val reporter = DiagReporter(
            facts = DiagHub.facts ?: BasicDiagFacts(),
            ring = { DiagHub.ringLog },
            identity = identity,
            pullStore = FileDiagPullStore(dir),
            scope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
            gateStore = FileDiagGateStore(dir),
        )
        // When ClientConfigApi is missing, configSource yields null, and refreshConfig then
        // returns early and leaves the reporter's config as it was.
        DiagController(
            reporter = reporter,
            configSource = { koin.getOrNull<ClientConfigApi>()?.fetchConfig() },
            identity = identity,
        )
    }
}
