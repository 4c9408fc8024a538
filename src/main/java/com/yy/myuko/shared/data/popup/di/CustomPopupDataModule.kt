/*
 * Koin module that registers the custom popup data layer as singletons and wires how they feed one
 * another. WebPopupFeed pulls rule tables through the RDIC rules API into PopupRulesRepository and
 * WebPopupBodyCache. WebPopupBodies fetches popup bodies through its own API, reusing that cache
 * and repository. Both are wrapped in a WebPopupSlotSource inside DefaultCustomPopupSlot, together
 * with the switch, repository and telemetry. A Settings.Factory must be resolvable, because two of
 * these singletons create the "custom_popup" store from it.
 */
package com.yy.myuko.shared.data.popup.di

import android.content.Context
import com.russhwolf.settings.Settings
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.core.io.resolve
import com.yy.myuko.core.system.files
import com.yy.myuko.shared.data.app.ClientBuildInfo
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.behavior.BehaviorTracker
import com.yy.myuko.shared.data.popup.BehaviorCustomPopupTelemetry
import com.yy.myuko.shared.data.popup.CustomPopupSlot
import com.yy.myuko.shared.data.popup.CustomPopupSwitch
import com.yy.myuko.shared.data.popup.CustomPopupTelemetry
import com.yy.myuko.shared.data.popup.DefaultCustomPopupSlot
import com.yy.myuko.shared.data.popup.FileWebPopupBlobStore
import com.yy.myuko.shared.data.popup.InMemoryWebPopupBlobStore
import com.yy.myuko.shared.data.popup.PopupRulesApi
import com.yy.myuko.shared.data.popup.PopupRulesRdicApi
import com.yy.myuko.shared.data.popup.PopupRulesRepository
import com.yy.myuko.shared.data.popup.WebPopupBlobStore
import com.yy.myuko.shared.data.popup.WebPopupBodies
import com.yy.myuko.shared.data.popup.WebPopupBodyCache
import com.yy.myuko.shared.data.popup.WebPopupBodyRdicApi
import com.yy.myuko.shared.data.popup.WebPopupFeed
import com.yy.myuko.shared.data.popup.WebPopupSlotSource
import org.koin.dsl.module

/**
 * 自定义弹窗的 data 层 DI。
 *
 * 装配 [CustomPopupSwitch] + [CustomPopupTelemetry] + [PopupRulesRepository]
 * (`Settings.Factory.create("custom_popup")`) + [WebPopupBodyCache] + [WebPopupFeed] + [WebPopupBodies]
 * + [CustomPopupSlot],均为单例。
 */
val CustomPopupDataModule =
    module {
        // 自定义弹窗开关
        single { CustomPopupSwitch() }
        // 上报 sink: 软依赖 [BehaviorTracker],每次上报时才从根作用域查找; 未装配则丢弃
        single<CustomPopupTelemetry> {
            // Capturing the Koin instance instead of resolving the tracker now means a
            // BehaviorTracker registered after this singleton is built is still found on later
            // reports.
            val koin = getKoin()
            BehaviorCustomPopupTelemetry(sink = { r ->
                koin.getOrNull<BehaviorTracker>()?.track(
                    eventType = r.eventType,
                    durationMs = r.durationMs,
                    extras = r.extra,
                    appVersion = r.appVersion,
                )
            })
        }
        // 规则存储; 事件上报转交 CustomPopupTelemetry
        single {
            // The bound reference resolves the CustomPopupTelemetry singleton when the repository
            // is built, so repository events go to that one telemetry instance.
            PopupRulesRepository(
                settings = get<Settings.Factory>().create("custom_popup"),
                onEvent = get<CustomPopupTelemetry>()::report,
            )
        }
        // H5 正文缓存: 有 Context 时落盘到数据目录下的 "web_popup",否则只存内存
        single<WebPopupBodyCache> {
            // With no Context registered, ctx is null, dir stays null and the cache falls back to
            // memory.
            val ctx = getOrNull<Context>()
            // For example, a dataDir of /data/app gives the path /data/app/web_popup.
            val dir = ctx?.files?.let { it.dataDir.resolve("web_popup").path }
            val store: WebPopupBlobStore =
                if (dir != null) FileWebPopupBlobStore(dir) else InMemoryWebPopupBlobStore()
            // The feed and the bodies receive this same cache, so bodies stored during a rule
            // fetch are visible to body lookups.
            WebPopupBodyCache(store)
        }
        // WebPopupFeed — 拉取规则表
        single<WebPopupFeed> {
            // A missing invoker or session manager is passed on as null rather than failing
            // resolution here.
            WebPopupFeed(
                api = popupRulesRdicApi(
                    invoker = getOrNull<SemanticInvoker>(),
                    manager = getOrNull<AuthSessionManager>(),
                ),
                repository = get<PopupRulesRepository>(),
                bodyCache = get<WebPopupBodyCache>(),
            )
        }
        // WebPopupBodies — 获取弹窗正文
        single<WebPopupBodies> {
            // idKeyValues is created from the same "custom_popup" name that the repository uses.
            WebPopupBodies(
                api = WebPopupBodyRdicApi(
                    getOrNull<SemanticInvoker>(),
                    getOrNull<AuthSessionManager>(),
                ),
                cache = get<WebPopupBodyCache>(),
                repository = get<PopupRulesRepository>(),
                idKeyValues = get<Settings.Factory>().create("custom_popup"),
            )
        }
        // 弹窗 slot = DefaultCustomPopupSlot 注入 WebPopupSlotSource
        single<CustomPopupSlot> {
            // The untyped get() calls resolve by parameter type to the switch, repository and
            // telemetry singletons. WebPopupSlotSource is built here and is not registered on its
            // own.
            DefaultCustomPopupSlot(
                cloudSwitch = get(),
                repository = get(),
                telemetry = get(),
                webPopupSource = WebPopupSlotSource(
                    feed = get<WebPopupFeed>(),
                    bodies = get<WebPopupBodies>(),
                ),
            )
        }
    }

/**
 * The version lambda runs on each call. A versionCode of 3000000000 becomes 2147483647, and a
 * negative code becomes 0.
 */
fun popupRulesRdicApi(
    invoker: SemanticInvoker?,
    manager: AuthSessionManager?,
): PopupRulesApi =
    PopupRulesRdicApi(
        invoker = invoker,
        sessionManager = manager,
        // 客户端版本号,截断到 Int 范围
        fvHashVersionCode = {
            ClientBuildInfo.versionCode.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
        },
    )
