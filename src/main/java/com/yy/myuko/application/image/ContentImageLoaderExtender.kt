/*
 * Installs a content image-loader factory into Coil's SingletonImageLoader during configuring,
 * warms loaders in the background during running, and cancels its own scope during stopping. Order
 * matters: the factory must be set before anything calls SingletonImageLoader.get, otherwise
 * setSafe throws and the default loader stays. Running hands prewarm to the shared startup
 * launcher on prewarmDispatcher; prewarm touches the content singleton, then the skins loader.
 * ownScope is shared between running and stopping.
 */
package com.yy.myuko.application.image

import coil3.ImageLoader
import coil3.PlatformContext
import coil3.SingletonImageLoader
import com.yy.myuko.application.startup.launchStartupWork
import com.yy.myuko.application.startup.startupBackgroundScope
import com.yy.myuko.business.skins.api.SkinsManager
import com.yy.myuko.component.koin.KoinBootContext
import com.yy.myuko.component.koin.KoinLifecycleExtender
import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.presentation.app.createContentSingletonImageLoader
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import org.koin.core.Koin

/**
 * Content 侧把 `SingletonImageLoader` 设为自家工厂（configuring 阶段安装），
 * running 阶段在 [prewarmDispatcher] 上后台预热内容 loader 与皮肤 loader，
 * stopping 阶段取消自建的预热作用域。
 */
class ContentImageLoaderExtender(
    private val createLoader: (PlatformContext) -> ImageLoader,
    private val prewarmDispatcher: CoroutineDispatcher,
) : KoinLifecycleExtender {

    /**
     * Default wiring: the shared content loader factory, with prewarm on the IO dispatcher.
     */
    constructor() : this({ platformContext -> createContentSingletonImageLoader(platformContext) }, Dispatchers.IO)

    /** 预热用的 [SupervisorJob] 作用域，按需懒建，stopping 时取消。 */
    private var ownScope: CoroutineScope? = null

    /** 预热任务句柄。 */
    @Volatile
    private var prewarmJob: Job? = null

    override fun doConfiguring(context: KoinBootContext) {
        // 默认单例已被创建时 setSafe 抛 IllegalStateException：只记日志，不中断启动。
        try {
            SingletonImageLoader.setSafe(OnceImageLoaderFactory(createLoader))
        } catch (e: IllegalStateException) {
            log.e(e) { "content image loader factory not installed: default singleton already created" }
        }
    }

    override fun doRunning(context: KoinBootContext) {
        val koin = context.koin
        prewarmJob = launchStartupWork(
            koin.startupBackgroundScope {
                // If this lambda runs, it builds a SupervisorJob scope and records it in ownScope
                // so doStopping can cancel it.
                CoroutineScope(SupervisorJob() + Dispatchers.IO).also { ownScope = it }
            },
            "ContentImageLoaderPrewarm",
            prewarmDispatcher,
        ) { prewarm(this, koin) }
    }

    /** 预热内容 loader 与皮肤 loader：各自 fail-open，取消照常向上抛。 */
    private fun prewarm(scope: CoroutineScope, koin: Koin) {
        val platformContext = PlatformContext.INSTANCE
        // Checked before each step so a cancelled prewarm skips the remaining loader.
        scope.ensureActive()
        try {
            SingletonImageLoader.get(platformContext)
        } catch (e: CancellationException) {
            // Rethrown so cancellation propagates instead of being logged as a prewarm failure.
            throw e
        } catch (e: Throwable) {
            log.w(e) { "content image loader prewarm failed (fail-open, first frame gets it on main)" }
        }
        scope.ensureActive()
        try {
            // The value is discarded; only the read matters, and a missing SkinsManager yields
            // null and skips it.
            koin.getOrNull<SkinsManager>()?.skinsImageLoader
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            log.w(e) { "skins image loader prewarm failed (fail-open)" }
        }
    }

    override fun doStopping(context: KoinBootContext) {
        ownScope?.cancel()
        // Cleared so a later running phase builds a fresh scope.
        ownScope = null
    }

    private companion object {
        private val log = logger("ContentImageLoader")
    }
}
