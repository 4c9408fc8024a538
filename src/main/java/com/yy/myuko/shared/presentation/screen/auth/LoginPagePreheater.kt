/*
 * Runs a one-time warm-up of the login page after the home screen settles, and only when the user
 * is logged out. A single atomic stage moves forward from IDLE to SETTLING, WARMING and DONE and
 * is never reset. Whichever call claims a stage first decides the outcome, so the warm-up runs at
 * most once per instance. Each outcome is reported through emit as one key=value line.
 */
package com.yy.myuko.shared.presentation.screen.auth

import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.auth.usecase.ObserveLoginStateUseCase
import java.util.concurrent.CancellationException
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform
import kotlin.time.TimeSource

/**
 * 登录页预热协调器：仅未登录（[LoginState.LoggedOut]）时预热，
 * 开始/成功/跳过/失败各输出一条 `key=value` info 日志。
 */
class LoginPagePreheater(
    private val scope: CoroutineScope,
    private val settleDelayMillis: Long = 2_000L,
    private val loginState: () -> LoginState?,
    private val warmUp: suspend () -> LoginPageWarmupResult,
    private val elapsedMillis: () -> Long,
    private val emit: (String) -> Unit,
) {
    // 0 = IDLE，1 = SETTLING，2 = WARMING，3 = DONE。
    private val stage = atomic(0)

    /**
     * 登录页被打开时调用：空闲时直接置为完成；仍在 settle 等待时置为完成并记
     * 一条跳过日志；预热中或已完成时不做任何事。
     */
    fun onAuthPageOpened() {
        when {
            // If the page opens before any settle signal, the stage is set to DONE without
            // logging, and a later onHomeFirstScreenSettled returns null.
            stage.compareAndSet(0, 3) -> Unit

            // If the settle delay is still pending, setting DONE makes the coroutine's
            // SETTLING-to-WARMING swap fail, so it exits without warming.
            stage.compareAndSet(1, 3) ->
                emit("login_preheat_skip reason=auth_page_opened")

            else -> Unit
        }
    }

    /**
     * Returns the launched job, or null when the stage was not IDLE.
     */
    fun onHomeFirstScreenSettled(): Job? {
        if (!stage.compareAndSet(0, 1)) return null
        // This is read before the delay, so sinceSignalMs includes the settle wait. For example, a
        // signal at 1000 and a start at 3005 logs 2005.
        val signalAt = elapsedMillis()
        return scope.launch {
            delay(settleDelayMillis)
            // This fails when onAuthPageOpened ran during the delay. Once WARMING is claimed,
            // opening the page no longer logs a skip.
            if (!stage.compareAndSet(1, 2)) return@launch
            // 读取登录态失败时按未知处理。
            val state = try {
                loginState()
            } catch (cause: CancellationException) {
                // Cancellation is rethrown so it cancels the coroutine instead of being treated as
                // an unknown login state.
                throw cause
            } catch (cause: Throwable) {
                null
            }
            // Only LoggedOut goes on to warm up. LoggedIn, null or any other state ends at DONE
            // with a skip reason.
            when (state) {
                is LoginState.LoggedOut -> Unit
                is LoginState.LoggedIn -> {
                    stage.value = 3
                    emit("login_preheat_skip reason=logged_in")
                    return@launch
                }

                else -> {
                    stage.value = 3
                    emit("login_preheat_skip reason=login_unknown")
                    return@launch
                }
            }

            val start = elapsedMillis()
            emit("login_preheat_start sinceSignalMs=${start - signalAt}")
            try {
                val warm = warmUp()
                emit(
                    "login_preheat_end costMs=${elapsedMillis() - start}" +
                        " icons=${warm.icons} textField=${warm.textFieldModel}" +
                        " classes=${warm.classesLoaded}/${warm.classesTried}" +
                        " failed=${warm.classesFailed} sig=${warm.classesSignature}",
                )
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Throwable) {
                emit(
                    "login_preheat_failed costMs=${elapsedMillis() - start}" +
                        " error=${cause::class.simpleName}",
                )
            } finally {
                // This runs on success, failure and cancellation, so the stage always ends at
                // DONE.
                stage.value = 3
            }
        }
    }

    companion object {
        /**
         * 进程级单例。
         */
        val process: LoginPagePreheater by lazy {
            // The monotonic mark is taken on first access to process, so all elapsedMillis values
            // count from then.
            val clock = TimeSource.Monotonic.markNow()
            // The SupervisorJob keeps a failed warm-up from cancelling the shared scope.
            val logger = logger("AuthPageTrace")
            // 懒取 Koin 根 scope 中的登录态用例，缺失时登录态为 null。
            LoginPagePreheater(
                scope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
                loginState = { KoinPlatform.getKoinOrNull()?.getOrNull<ObserveLoginStateUseCase>()?.current() },
                warmUp = { LoginPageWarmup.run() },
                elapsedMillis = { clock.elapsedNow().inWholeMilliseconds },
                emit = { logger.i { it } },
            )
        }
    }
}
