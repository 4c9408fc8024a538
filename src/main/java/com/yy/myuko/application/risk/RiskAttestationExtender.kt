/*
 * Sends one cold-start risk report after the Koin container reaches its running phase, and cancels
 * everything it started when the container stops. doRunning gets a startup background scope and
 * launches wire in it. wire resolves the dependencies from Koin, builds a FourLinkReporter over
 * RoutingFourLinkReportSender, and launches sendOnce on one of two scopes. If a LifecycleOwner and
 * the report scope are both present, it uses the process-wide report scope; otherwise it uses a
 * private one-shot scope. sendOnce sends the native-carrier report first and then the Java-track
 * assembly. The four volatile fields hold the jobs and scopes that doStopping cancels.
 */
package com.yy.myuko.application.risk

import androidx.lifecycle.LifecycleOwner
import com.yy.myuko.application.common.anticrackReportScopeQualifier
import com.yy.myuko.application.common.launchReliableOnForeground
import com.yy.myuko.application.startup.StartupDispatchers
import com.yy.myuko.application.startup.launchStartupWork
import com.yy.myuko.application.startup.startupBackgroundScope
import com.yy.myuko.business.base.rdic.RdicSessionAuthority
import com.yy.myuko.business.base.rdic.rdicParamsJson
import com.yy.myuko.component.koin.KoinBootContext
import com.yy.myuko.component.koin.KoinLifecycleExtender
import com.yy.myuko.component.ktor.addressing.rdic.RdicInvoker
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.devicefingerprint.DeviceContext
import com.yy.myuko.feature.devicefingerprint.DeviceContextBuilder
import com.yy.myuko.feature.riskcollector.fourlink.FourLinkReportAssembly
import com.yy.myuko.feature.riskcollector.fourlink.FourLinkReporter
import com.yy.myuko.feature.riskcollector.fourlink.FourLinkSecureEnv
import com.yy.myuko.shared.data.auth.local.AuthSettings
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import org.koin.core.Koin

/**
 * RiskAttestationExtender — Koin 启动期风控冷启动上报 wiring。
 *
 * 行为契约(fail-open):
 *  - 只在 [doRunning] 启动一条后台 coroutine,不阻塞 configure/ready 主链。
 *  - 任意采集/上报异常 → fail-open,仅记一行日志,绝不向装配点传播。
 *  - 上报双轨:native 载体(RdicInvoker 语义调用 "risk.report",缺位时 HttpClient 直调同 endpoint)
 *    + Java [FourLinkReporter](经 [RoutingFourLinkReportSender])。依赖缺失一律 fail-open(Info 日志)。
 */
class RiskAttestationExtender : KoinLifecycleExtender {

    private companion object {
        private val Log = logger("RiskAttest")

        const val START_WORK_NAME = "RiskAttestationExtender"
        const val SIGNAL_TYPE_COLD_START = "cold_start_attest"
        const val SEND_SOURCE_SENT = "SENT"
        /**
         * WIRE_SENT is the same string as SEND_SOURCE_SENT, so the "SENT" returned by
         * reportViaNativeCarrier is exactly what sendOnce compares against. Changing one without
         * the other makes every report count as failed.
         */
        const val WIRE_SENT = SEND_SOURCE_SENT
        const val WIRE_FAILED = "FAILED"
    }

    /** 本 extender 自持的启动期 job/scope,在 [doStopping] 统一取消。 */
    @Volatile private var bootJob: Job? = null
    @Volatile private var bootScope: CoroutineScope? = null

    /** 上报 job 与本地兜底 scope — 供 [doStopping] 取消,防 shutdown 期残留协程。 */
    @Volatile private var job: Job? = null
    @Volatile private var ownedScope: CoroutineScope? = null

    override fun doRunning(context: KoinBootContext) {
        Log.i { "[RiskAttest] doRunning entered" }
        val koin = context.koin
        // Any scope the lambda builds is stored in bootScope so doStopping can cancel it. A scope
        // returned without running the lambda is not cancelled by this class.
        val appScope = startupBackgroundScope(koin) {
            CoroutineScope(SupervisorJob() + StartupDispatchers.IO).also { bootScope = it }
        }
        // wire receives the launched coroutine as its scope, so its ensureActive check sees a
        // cancellation of bootJob.
        bootJob = launchStartupWork(
            appScope, START_WORK_NAME, StartupDispatchers.IO,
        ) { wire(this, koin) }
    }

    /**
     * Each field is nulled after it is cancelled, so a second call does nothing.
     */
    override fun doStopping(context: KoinBootContext) {
        bootJob?.cancel()
        bootJob = null
        bootScope?.cancel()
        bootScope = null
        job?.cancel()
        job = null
        ownedScope?.cancel()
        ownedScope = null
    }

    private fun wire(scope: CoroutineScope, koin: Koin) {
        try {
            // DeviceContextBuilder and HttpClient are required. If either is missing, wire logs
            // and returns before launching anything, and job stays null.
            val builder = koin.getOrNull<DeviceContextBuilder>()
            if (builder == null) {
                Log.i { "[RiskAttest] skip: no DeviceContextBuilder" }
                return
            }
            val http = koin.getOrNull<HttpClient>()
            if (http == null) {
                Log.i { "[RiskAttest] skip: no HttpClient" }
                return
            }
            val rdic = koin.getOrNull<RdicInvoker>()
            // RdicInvoker and AuthSettings are optional. A missing settings object, or a null user
            // id, sends an empty userId.
            val settings = koin.getOrNull<AuthSettings>()
            val userIdString = settings?.readUserId() ?: ""
            // The Java track reuses the same HttpClient and the possibly null RdicInvoker.
            val sender = RoutingFourLinkReportSender(http, rdic)
            val reporter = FourLinkReporter(
                sender = sender,
                onError = { m -> Log.i { "[RiskAttest] $m" } },
            )

            // Both of these must be present to take the foreground-lifecycle path; if either is
            // missing, the local fallback below is used.
            val appCollector = koin.getOrNull<LifecycleOwner>()
            val appReportScope = koin.getOrNull<CoroutineScope>(anticrackReportScopeQualifier)

            // Returns true only when the native carrier returned "SENT"; the Java result is only
            // logged. Exceptions from the builder or the reporter propagate to whichever launcher
            // called it.
            suspend fun sendOnce(): Boolean {
                val ctx = builder.buildAwaitingDeviceId(0L)
                val authorization = koin.getOrNull<RdicSessionAuthority>()?.authorization()
                val so = reportViaNativeCarrier(rdic, http, userIdString, authorization)
                val assembly = buildAssembly(ctx)
                val javaOk = reporter.reportViaJava(assembly)
                Log.i { "[RiskAttest] cold-start report so(native-carrier)=$so java=$javaOk" }
                return so == SEND_SOURCE_SENT
            }

            // Throws CancellationException if bootJob was cancelled while dependencies were being
            // resolved. The outer catch rethrows it, so no delivery job starts once stopping has
            // begun.
            scope.ensureActive()
            if (appCollector != null && appReportScope != null) {
                // 挂到进程级上报 scope,随前台生命周期可靠投递。
                job = appReportScope.launchReliableOnForeground(
                    appCollector,
                    onError = { e ->
                        Log.w(e) { "[RiskAttest] cold-start report failed (fail-open): ${e.message}" }
                    },
                ) { sendOnce() }
            } else {
                Log.i {
                    "[RiskAttest] owner/appScope 缺失(owner=${appCollector != null} scope=${appReportScope != null})" +
                        "⇒本地 scope 一次性发(fail-open)"
                }
                // fallback:缺 LifecycleOwner 或上报 scope 时,在本地 scope 不带 lifecycle 一次性发。
                val owned = CoroutineScope(SupervisorJob() + Dispatchers.IO)
                // Kept so doStopping can cancel it; nothing else in this class cancels this scope
                // after the send ends.
                ownedScope = owned
                job = owned.launch {
                    try {
                        // The Boolean result is ignored here, so a failed native send is not
                        // retried on this path.
                        sendOnce()
                    } catch (e: CancellationException) {
                        // Rethrown so that a cancellation from doStopping ends the coroutine
                        // instead of being logged as a failure.
                        throw e
                    } catch (e: Throwable) {
                        Log.w(e) { "[RiskAttest] cold-start report failed (fail-open): ${e.message}" }
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Any other failure, including from the Koin lookups or from launching, is only
            // logged, so doRunning never throws because of wiring.
            Log.w(e) { "[RiskAttest] wiring failed (fail-open)" }
        }
    }

    /**
     * Java 轨道的上报组装:extras 写入版本/签名信息以及 `signal_type=cold_start_attest`,
     * 让后端可区分冷启动上报;[FourLinkSecureEnv] 取默认值。
     */
    private fun buildAssembly(context: DeviceContext): FourLinkReportAssembly {
        // The avc value is converted with toString. signal_type is always "cold_start_attest".
        val extras = buildMap<String, String> {
            put("base_version", context.av)
            put("base_version_code", context.avc.toString())
            put("hotfix_version", context.hv)
            put("runtime_apk_signature", context.asig)
            put("signal_type", SIGNAL_TYPE_COLD_START)
        }
        // buildAssembly runs on every sendOnce call, so each retry carries a fresh nonce;
        // riskVersion is fixed at 0.
        return FourLinkReportAssembly(
            nonce = clientNonce(),
            riskVersion = 0L,
            collected = extras,
            secureEnv = FourLinkSecureEnv(),
        )
    }

    /** 客户端 reportNonce:32 位随机十六进制串。 */
    private fun clientNonce(): String {
        val rand = StringBuilder(32)
        repeat(32) {
            // Each of the 32 iterations picks one of 16 lowercase hex digits from
            // kotlin.random.Random's default generator.
            rand.append("0123456789abcdef"[Random.nextInt(16)])
        }
        return rand.toString()
    }

    /**
     * native 载体上报 — invoker 存在时走 semantic invoker("risk.report");
     * 缺位时 HttpClient 直调后端同 endpoint。返回 "SENT" 或 "FAILED(...)"。
     */
    private suspend fun reportViaNativeCarrier(
        rdic: SemanticInvoker?,
        http: HttpClient,
        userIdString: String,
        authorization: String?,
    ): String {
        return try {
            // The same JSON body is used by both branches, so the invoker path and the direct HTTP
            // path carry identical parameters.
            val paramsJson = rdicParamsJson.encodeToString(
                RiskColdStartParams(
                    userId = userIdString,
                    signalType = SIGNAL_TYPE_COLD_START,
                ),
            )
            if (rdic != null) {
                val resp = rdic.invoke(
                    op = "risk.report",
                    params = paramsJson,
                    adSignature = null,
                    authorization = authorization,
                    idempotent = false,
                )
                // Any 2xx status maps to "SENT"; a 401 response, for example, yields
                // "FAILED(401)".
                if (resp.status in 200..299) WIRE_SENT else "$WIRE_FAILED(${resp.status})"
            } else {
                // RdicInvoker 缺位 → HttpClient 直调
                val response = http.post("/api/v1/app/client/risk/report") {
                    // The header value matches the opName used in the invoker branch.
                    header("X-ZQ-Semantic-Op", "risk.report")
                    contentType(ContentType.Application.Json)
                    setBody(paramsJson)
                }
                // This uses the same 2xx rule as the invoker branch through isSuccess, so a 500
                // response yields "FAILED(500)".
                if (response.status.isSuccess()) WIRE_SENT else "$WIRE_FAILED(${response.status.value})"
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown rather than reported. Any other error becomes "FAILED("
            // plus the exception class's simple name, for example "FAILED(IOException)".
            throw e
        } catch (e: Throwable) {
            "$WIRE_FAILED(${e::class.simpleName})"
        }
    }

    /** 风控冷启动 RPC 入参。 */
    @Serializable
    data class RiskColdStartParams(
        val userId: String,
        val signalType: String,
    )
}
