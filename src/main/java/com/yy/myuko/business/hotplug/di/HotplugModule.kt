/*
 * Registers the hotplug object graph in Koin as singletons that are built the first time something
 * asks for them. One HotplugRunMutex and one MandatoryNoticeBus are passed to every consumer. The
 * mutex goes to the stale cleaner, the mandatory downloader and applier, and both coordinators.
 * The bus goes to the cleaner through keepPatchIds, to the controller through awaitOutcome, pin
 * and its applier, and to HotplugCoordinator. Each single builds its own HotplugStore and
 * HotplugClient on top of the shared DataStoreFactory and the qualified HttpClient. Context,
 * DataStoreFactory, HotplugProperties and that HttpClient must be provided by other modules.
 */
package com.yy.myuko.business.hotplug.di

import android.content.Context
import co.touchlab.kermit.Logger
import com.yy.myuko.business.hotplug.core.BaseApkUpgradeCoordinator
import com.yy.myuko.business.hotplug.core.HotplugClient
import com.yy.myuko.business.hotplug.core.HotplugCoordinator
import com.yy.myuko.business.hotplug.core.HotplugDecisionPolicy
import com.yy.myuko.business.hotplug.core.HotplugStaleCleaner
import com.yy.myuko.business.hotplug.core.usecase.ApplyPatchUseCase
import com.yy.myuko.business.hotplug.core.usecase.BaseApkUpdateUseCase
import com.yy.myuko.business.hotplug.core.usecase.HotplugReportUseCase
import com.yy.myuko.business.hotplug.core.usecase.LoadLocalPatchUseCase
import com.yy.myuko.business.hotplug.core.usecase.PatchUpdateUseCase
import com.yy.myuko.business.hotplug.core.usecase.RescueHotplugUseCase
import com.yy.myuko.business.hotplug.core.usecase.RevokePatchUseCase
import com.yy.myuko.business.hotplug.mandatory.DataStoreMandatoryRecordStore
import com.yy.myuko.business.hotplug.mandatory.DataStoreMandatoryReportOutbox
import com.yy.myuko.business.hotplug.mandatory.MandatoryFailureReporter
import com.yy.myuko.business.hotplug.mandatory.MandatoryNoticeBus
import com.yy.myuko.business.hotplug.mandatory.MandatoryRecheck
import com.yy.myuko.business.hotplug.mandatory.MandatoryReportEnv
import com.yy.myuko.business.hotplug.mandatory.MandatoryUpdateController
import com.yy.myuko.business.hotplug.mandatory.TinkerMandatoryPatchApplier
import com.yy.myuko.business.hotplug.mandatory.GarlenexMandatoryPatchDownloader
import com.yy.myuko.business.hotplug.mandatory.mandatoryLoadedPatch
import com.yy.myuko.business.hotplug.mandatory.mandatoryRestartApp
import com.yy.myuko.business.hotplug.mandatory.mandatorySendResultOf
import com.yy.myuko.business.hotplug.mandatory.toMandatoryReportBase
import com.yy.myuko.business.hotplug.store.HotplugStore
import com.yy.myuko.business.hotplug.store.createRevertedPatchGuard
import com.yy.myuko.business.hotplug.store.createStartupCrashMarker
import com.yy.myuko.business.hotplug.util.BaseApkInstaller
import com.yy.myuko.business.hotplug.util.HotplugApplier
import com.yy.myuko.business.hotplug.util.HotplugRunMutex
import com.yy.myuko.business.hotplug.util.getHotplugVersion
import com.yy.myuko.business.hotplug.util.isHotplugRuntimeSupported
import com.yy.myuko.business.hotplug.util.patchCheckRequest
import com.yy.myuko.component.datastore.DataStoreFactory
import com.yy.myuko.component.hotplug.HotplugProperties
import com.yy.myuko.component.hotplug.hotplugHttpClientQualifier
import com.yy.myuko.component.koin.configuration.KoinBootQualifiers
import com.yy.myuko.core.platform.logger
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Created on first use; only the onGiveUp callback below writes to it.
 */
private val mandatoryLog: Logger by lazy { logger("Hotplug.Mandatory") }

/**
 * hotplug 的 Koin 装配入口：门禁 mutex、store、client、useCase 与 coordinator。
 */
val HotplugModule: Module = module {
    // Every get<HotplugRunMutex>() in this module returns this single instance, so all hotplug
    // runners coordinate through the same object.
    single { HotplugRunMutex() }
    single {
        // The bus is declared after this single, which is fine because Koin resolves it only when
        // the cleaner is first built. The bound reference then lets the cleaner query keepPatchIds
        // on the shared bus.
        HotplugStaleCleaner(
            context = get(),
            store = HotplugStore(HotplugStore.PatchStateDataStore(get())),
            runMutex = get(),
            mandatoryKeep = get<MandatoryNoticeBus>()::keepPatchIds,
        )
    }
    // 强更通知总线，全进程单例。
    single { MandatoryNoticeBus() }
    // 强更控制器仅在支持 hotplug 运行时的构建中装配。
    if (isHotplugRuntimeSupported()) {
        // The bus is fetched here so that readMandatoryPending, pin and the applier all use the
        // same instance the coordinator reads.
        single {
            val ctx: Context = get()
            val runMutex: HotplugRunMutex = get()
            val bus: MandatoryNoticeBus = get()
            // This client is used only by the reporter's send; the recheck gets a separate
            // HotplugClient wrapping the same HttpClient.
            val hotplugClient = HotplugClient(get(KoinBootQualifiers.hotplugHttpClientQualifier))
            // onGiveUp only logs the target, stage and failure count. Per the message text, the
            // controller lets this launch continue and retries on the next cold start.
            MandatoryUpdateController(
                readMandatoryPending = bus::awaitOutcome,
                loadedPatch = { ctx.mandatoryLoadedPatch() },
                downloader = GarlenexMandatoryPatchDownloader.of(
                    ctx,
                    runMutex,
                    pin = bus::pin,
                ),
                applier = TinkerMandatoryPatchApplier.of(
                    ctx,
                    runMutex,
                    bus,
                    ApplyPatchUseCase(HotplugApplier()),
                ),
                restartApp = { ctx.mandatoryRestartApp() },
                recheckDecide = MandatoryRecheck.of(
                    ctx,
                    HotplugClient(get(KoinBootQualifiers.hotplugHttpClientQualifier)),
                    get<HotplugProperties>().resourceKey,
                )::invoke,
                store = DataStoreMandatoryRecordStore.of(get()),
                versionCode = { ctx.getHotplugVersion() },
                onGiveUp = { target, stage, failures ->
                    mandatoryLog.w(
                        "event=mandatory_give_up target=$target stage=$stage failures=$failures" +
                            "（连续失败，本次放行，下次冷启再试）",
                    )
                },
                reporter = MandatoryFailureReporter(
                    send = { request ->
                        mandatorySendResultOf(hotplugClient.report(request).leftOrNull())
                    },
                    outbox = DataStoreMandatoryReportOutbox.of(get()),
                    envFields = { getOrNull<MandatoryReportEnv>()?.fields() },
                    scope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
                ),
                buildReportRequest = {
                    ctx.patchCheckRequest(get<HotplugProperties>().resourceKey)
                        .toMandatoryReportBase(taskId = "")
                },
                isPatchReverted = ctx.createRevertedPatchGuard()::isReverted,
            )
        }
    }
    // Inside this single, one store, one client and one applier are shared by the report, patch,
    // revoke, rescue and load use cases and by the coordinator.
    single {
        val context: Context = get()
        val httpClient: HttpClient = get(KoinBootQualifiers.hotplugHttpClientQualifier)
        val dataStoreFactory: DataStoreFactory = get()
        val runMutex: HotplugRunMutex = get()
        val hotplugProperties: HotplugProperties = get()
        val hotplugClient = HotplugClient(httpClient)
        val store = HotplugStore(HotplugStore.PatchStateDataStore(dataStoreFactory))
        val hotplugReportUseCase = HotplugReportUseCase(
            client = hotplugClient,
            store = store,
        )
        // This same HotplugApplier backs applyPatchUseCase, revoke's cleanPatch and rescue's
        // applyPatch, so applying, cleaning and rescuing act through one object.
        val hotplugApplier = HotplugApplier()
        val applyPatchUseCase = ApplyPatchUseCase(hotplugApplier)
        val patchUpdateUseCase = PatchUpdateUseCase(
            context = context,
            store = store,
            hotplugReportUseCase = hotplugReportUseCase,
            applyPatchUseCase = applyPatchUseCase,
        )
        val baseApkUpdateUseCase = BaseApkUpdateUseCase(context = context, store = store)
        val revokePatchUseCase = RevokePatchUseCase(
            cleanPatch = { hotplugApplier.cleanPatch(context) },
        )
        // The same guard instance goes to the rescue use case and to the coordinator's
        // revertedPatchGuard. The mandatory controller above creates its own guard.
        val guard = context.createRevertedPatchGuard()
        val rescueHotplugUseCase = RescueHotplugUseCase(
            context = context,
            httpClient = httpClient,
            applyPatch = { patchId -> hotplugApplier.applyPatch(context, patchId) },
            guard = guard,
        )
        val loadLocalPatchUseCase = LoadLocalPatchUseCase(
            context = context,
            applyPatchUseCase = applyPatchUseCase,
        )
        // mandatoryBus resolves to the process-wide MandatoryNoticeBus singleton, which is the
        // same instance the controller and cleaner use.
        HotplugCoordinator(
            context = context,
            client = hotplugClient,
            store = store,
            installer = BaseApkInstaller(),
            decisionPolicy = HotplugDecisionPolicy(),
            hotplugReportUseCase = hotplugReportUseCase,
            patchUpdateUseCase = patchUpdateUseCase,
            baseApkUpdateUseCase = baseApkUpdateUseCase,
            revokePatchUseCase = revokePatchUseCase,
            rescueHotplugUseCase = rescueHotplugUseCase,
            startupCrashMarker = context.createStartupCrashMarker(),
            runMutex = runMutex,
            loadLocalPatchUseCase = loadLocalPatchUseCase,
            properties = hotplugProperties,
            mandatoryBus = get(),
            revertedPatchGuard = guard,
        )
    }
    // Handles base-APK upgrades on their own path. It builds a fresh client, decision policy,
    // store and BaseApkUpdateUseCase, and shares only the run mutex and HotplugProperties with the
    // other singles.
    single {
        BaseApkUpgradeCoordinator(
            context = get(),
            client = HotplugClient(get(KoinBootQualifiers.hotplugHttpClientQualifier)),
            decisionPolicy = HotplugDecisionPolicy(),
            baseApkUpdateUseCase = BaseApkUpdateUseCase(
                context = get(),
                store = HotplugStore(HotplugStore.PatchStateDataStore(get())),
            ),
            baseApkInstaller = BaseApkInstaller(),
            runMutex = get(),
            hotplugProperties = get(),
        )
    }
}
