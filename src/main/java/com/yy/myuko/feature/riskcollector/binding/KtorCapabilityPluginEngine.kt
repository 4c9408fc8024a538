package com.yy.myuko.feature.riskcollector.binding

import com.yy.myuko.api.response.ApiResponse
import com.yy.myuko.business.base.rdic.RdicSessionAuthority
import com.yy.myuko.business.base.rdic.invokeSemantic
import com.yy.myuko.business.base.rdic.rdicParamsJson
import com.yy.myuko.component.ktor.addressing.rdic.RdicInvoker
import com.yy.myuko.feature.riskcollector.capability.CapabilityContext
import com.yy.myuko.feature.riskcollector.capability.CapabilityPlugin
import com.yy.myuko.feature.riskcollector.capability.CapabilityPluginEngine
import com.yy.myuko.feature.riskcollector.capability.CapabilityResultReporter
import com.yy.myuko.feature.riskcollector.capability.CapabilityRunOutcome
import com.yy.myuko.feature.riskcollector.capability.CapabilityTask
import com.yy.myuko.feature.riskcollector.capability.CapabilityTaskBundle
import com.yy.myuko.feature.riskcollector.capability.CapabilityTaskCanonical
import com.yy.myuko.feature.riskcollector.capability.CapabilityTaskResult
import com.yy.myuko.feature.riskcollector.capability.CapabilityTaskStatus
import com.yy.myuko.feature.riskcollector.capability.SoCapabilityBridge
import com.yy.myuko.feature.riskcollector.dynscript.DynScriptSignature
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 一轮能力任务：主开关（配置 [SWITCH_KEY]）开时拉取新于已处理版本的任务包，以 [signingPubKeys] 验签，逐条执行
 * （Kotlin 插件优先，其次能力桥 [soBridge]），回执经 [reporter] 上报。配置尚未取到时本轮未判定完成；主开关关时
 * 不发任何请求；拉取失败或包为空时本轮无操作；验签不过的包不执行。
 */
class KtorCapabilityPluginEngine(
    private val client: HttpClient,
    private val config: suspend () -> Map<String, String>?,
    private val signingPubKeys: List<String>,
    private val appId: Long,
    private val channel: String,
    private val clock: () -> Long,
    private val nonceProvider: () -> String,
    private val adSlotIdProvider: (() -> String?)?,
    private val plugins: List<CapabilityPlugin>,
    private val soBridge: SoCapabilityBridge?,
    private val capabilities: List<Pair<String, Int>>,
    private val reporter: CapabilityResultReporter,
    private val rdicInvoker: RdicInvoker? = null,
    private val authSessionManager: RdicSessionAuthority? = null,
    private val path: String = "/api/v1/app/client/capability/tasks",
    private val taskTimeoutMs: Long = 15_000L,
) : CapabilityPluginEngine {

    @Serializable
    data class CapabilityDto(val id: String, val version: Int)

    @Serializable
    data class FetchReqDto(
        @SerialName("app_id") val appId: Long,
        val channel: String,
        @SerialName("since_version") val sinceVersion: Long,
        val capabilities: List<CapabilityDto>,
        @SerialName("ad_slot_id") val adSlotId: String? = null,
        val nonce: String,
    )

    @Serializable
    data class TaskDto(
        @SerialName("task_id") val taskId: String = "",
        @SerialName("plugin_id") val pluginId: String = "",
        @SerialName("min_plugin_version") val minPluginVersion: Int = 0,
        @SerialName("issued_at") val issuedAt: Long = 0,
        @SerialName("not_after") val notAfter: Long = 0,
        val params: Map<String, String> = emptyMap(),
    )

    @Serializable
    data class BundleDto(
        @SerialName("app_id") val appId: Long = 0,
        @SerialName("bundle_version") val bundleVersion: Long = 0,
        @SerialName("issued_at") val issuedAt: Long = 0,
        val tasks: List<TaskDto> = emptyList(),
    )

    @Serializable
    data class FetchRespDto(
        val bundle: BundleDto? = null,
        val sig: String = "",
        val algo: String = "",
    )

    override suspend fun runOnce(lastBundleVersion: Long): CapabilityRunOutcome {
        val configs = config() ?: return CapabilityRunOutcome(false, lastBundleVersion, emptyList(), gateResolved = false)
        if (configs[SWITCH_KEY]?.trim()?.lowercase() !in SWITCH_ON) {
            return CapabilityRunOutcome(false, lastBundleVersion, emptyList())
        }
        val resp = runCatching { fetch(lastBundleVersion) }
            .onFailure { if (it is CancellationException) throw it }
            .getOrNull()
        val bundle = resp?.bundle?.toModel()
        if (resp == null || bundle == null || bundle.bundleVersion <= lastBundleVersion) {
            return CapabilityRunOutcome(false, lastBundleVersion, emptyList())
        }
        if (!DynScriptSignature.verifyAny(signingPubKeys, CapabilityTaskCanonical.bundle(bundle), resp.sig)) {
            return CapabilityRunOutcome(false, lastBundleVersion, emptyList())
        }
        val context = CapabilityContext(appId = appId, deviceId = "", nowMs = clock, nonce = nonceProvider)
        val results = bundle.tasks.map { task -> execute(task, context) }
        runCatching { reporter.report(results) }.onFailure { if (it is CancellationException) throw it }
        return CapabilityRunOutcome(true, bundle.bundleVersion, results)
    }

    private suspend fun fetch(sinceVersion: Long): FetchRespDto {
        val body = FetchReqDto(
            appId = appId,
            channel = channel,
            sinceVersion = sinceVersion,
            capabilities = capabilities.map { (id, version) -> CapabilityDto(id, version) } +
                plugins.map { CapabilityDto(it.id, it.version) },
            adSlotId = adSlotIdProvider?.invoke(),
            nonce = nonceProvider(),
        )
        if (rdicInvoker != null) {
            val paramsJson = rdicParamsJson.encodeToString(FetchReqDto.serializer(), body)
            return rdicInvoker.invokeSemantic("capability.tasks", paramsJson, FetchRespDto.serializer(), authSessionManager, true)
                .fold({ error -> throw IllegalStateException("capability.tasks failed: $error") }, { it })
        }
        return client.post(path) {
            contentType(ContentType.Application.Json)
            setBody(body)
        }.body<ApiResponse<FetchRespDto>>().data ?: FetchRespDto()
    }

    private suspend fun execute(task: CapabilityTask, context: CapabilityContext): CapabilityTaskResult {
        val startedAt = clock()
        fun result(status: CapabilityTaskStatus, fields: Map<String, String> = emptyMap(), error: String? = null) =
            CapabilityTaskResult(task.taskId, task.pluginId, status, startedAt, clock(), fields, error)
        if (task.notAfter in 1..<startedAt) return result(CapabilityTaskStatus.SKIPPED, error = "expired")
        val plugin = plugins.firstOrNull { it.id == task.pluginId }
        return try {
            withTimeout(taskTimeoutMs) {
                when {
                    plugin != null && plugin.version >= task.minPluginVersion ->
                        result(CapabilityTaskStatus.SUCCESS, plugin.execute(task, context))
                    plugin == null && soBridge != null && soBridge.isAvailable() &&
                        capabilities.any { (id, version) -> id == task.pluginId && version >= task.minPluginVersion } -> {
                        val fields = soBridge.invoke(task.pluginId, task.params + ("task_id" to task.taskId))
                        if (fields != null) result(CapabilityTaskStatus.SUCCESS, fields)
                        else result(CapabilityTaskStatus.FAILED, error = "so_unavailable")
                    }
                    else -> result(CapabilityTaskStatus.SKIPPED, error = "plugin_unsupported")
                }
            }
        } catch (e: TimeoutCancellationException) {
            result(CapabilityTaskStatus.TIMEOUT, error = "timeout")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            result(CapabilityTaskStatus.FAILED, error = e::class.simpleName ?: "error")
        }
    }

    private fun BundleDto.toModel() = CapabilityTaskBundle(
        appId = appId,
        bundleVersion = bundleVersion,
        issuedAt = issuedAt,
        tasks = tasks.map { CapabilityTask(it.taskId, it.pluginId, it.minPluginVersion, it.issuedAt, it.notAfter, it.params) },
    )

    companion object {
        /** 能力任务的主开关（客户端配置）。 */
        const val SWITCH_KEY = "capability.enabled"

        /** 探测目标主机允许名单（客户端配置，CSV；空为不限制）。 */
        const val PROBE_ALLOWLIST_KEY = "capability.probe.allowlist"
        private val SWITCH_ON = setOf("1", "true", "on")
    }
}
