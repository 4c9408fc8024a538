/*
 * Hosts an H5 popup in a WebView and turns page messages and WebView callbacks into H5Event values
 * on one unlimited channel. Requests under the package origin are served from the in-memory files
 * map, whitelisted images go to the network, and everything else gets a 403. awaitReady consumes
 * events until the page reports ready or fails. awaitOutcome then consumes the rest until the
 * popup closes, navigates or breaks. User queries are answered during both phases. destroy closes
 * the channel, which ends whichever loop is running.
 */
package com.yy.myuko.shared.presentation.popup

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.SystemClock
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebViewCompat
import com.yy.myuko.feature.dynamiclayout.action.TemplateAction
import com.yy.myuko.feature.scriptpopup.bridge.PopupBridge
import com.yy.myuko.feature.scriptpopup.bridge.PopupUserField
import com.yy.myuko.feature.scriptpopup.h5.AppPageTable
import com.yy.myuko.feature.scriptpopup.h5.H5PopupPolicy
import com.yy.myuko.feature.scriptpopup.runtime.CloseReason
import com.yy.myuko.shared.data.popup.CustomPopupReporter
import java.io.ByteArrayInputStream
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** 只让第一次 [claim] 成功：弹窗的结束回调只走一次。 */
class FinishOnce {
    private val claimed = AtomicBoolean(false)

    /**
     * compareAndSet makes exactly one caller get true, even when several threads race.
     */
    fun claim(): Boolean = claimed.compareAndSet(false, true)
}

/** 就绪门闩的结果。 */
internal enum class PreReady { Ready, Closed, Timeout, Fail, RenderGone, FrameViolation }

/** 页面经消息通道或 WebView 回调送来的事件。 */
internal sealed interface H5Event {
    data object Ready : H5Event
    data object Close : H5Event
    data object Frame : H5Event
    data object RenderGone : H5Event
    data object LoadFailed : H5Event
    data object PageFinished : H5Event
    /**
     * Track keeps the page's event name. User keeps the reply proxy so replyUser can answer that
     * page later.
     */
    class Track(val event: String) : H5Event
    class Navigate(val message: JsonObject) : H5Event
    class User(val reply: JavaScriptReplyProxy) : H5Event
}

/**
 * H5 弹窗的 WebView：只加载包内文件（`https://h5popup.invalid/` 下），外链只放行白名单图片，
 * 启动脚本 [H5PopupPolicy.BOOTSTRAP_JS] 在文档开始时注入，页面消息经 `__myukoPopup` 通道进 [events]。
 * 页面在 [reveal] 前保持透明。
 */
@SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
internal class H5WebViewController(
    appContext: Context,
    private val files: Map<String, ByteArray>,
    private val bridge: PopupBridge,
    private val onImageFail: () -> Unit,
    private val onProtocolVersionReject: (reason: String) -> Unit,
) {
    /**
     * SupervisorJob keeps one failed child from cancelling the others. destroy cancels the whole
     * scope.
     */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Unlimited capacity means trySend from WebView callbacks never fails for lack of space while
     * the channel is open. After destroy closes it, trySend fails without an exception.
     */
    val events: Channel<H5Event> = Channel(Channel.UNLIMITED)

    /** 用户是否碰过页面。 */
    @Volatile
    var everTouched: Boolean = false
        private set

    private var destroyed = false

    val webView: WebView = WebView(appContext).apply {
        // alpha stays 0 until reveal, so nothing shows before the page reports ready.
        alpha = 0f
        setBackgroundColor(Color.TRANSPARENT)
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false
        settings.javaScriptEnabled = true
        // File and content access are off. Package files reach the page only through
        // shouldInterceptRequest.
        settings.allowFileAccess = false
        settings.allowContentAccess = false
        settings.domStorageEnabled = false
        disableTextSelectionLongPress()
        // Returning false records the touch without consuming it, so the WebView still handles the
        // gesture.
        setOnTouchListener { _, _ ->
            everTouched = true
            false
        }
        webViewClient = PopupWebViewClient()
    }

    /** 装消息通道与启动脚本后加载入口页；装不上按加载失败处理。 */
    fun load() {
        runCatching {
            // The listener and the bootstrap script are registered before loadUrl so they apply to
            // the first document. Both are limited to ORIGIN.
            WebViewCompat.addWebMessageListener(webView, CHANNEL, setOf(ORIGIN)) { _, message, _, isMainFrame, reply ->
                // Messages from sub-frames are never trusted; the bootstrap script blocks frames anyway.
                if (isMainFrame) onMessage(message.data, reply)
            }
            // If any of these calls throws, onFailure turns it into LoadFailed instead of a crash.
            WebViewCompat.addDocumentStartJavaScript(webView, H5PopupPolicy.BOOTSTRAP_JS, setOf(ORIGIN))
            webView.loadUrl("$ORIGIN/index.html")
        }.onFailure { events.trySend(H5Event.LoadFailed) }
    }

    /** 就绪后显示页面。 */
    fun reveal() {
        // After destroy this does nothing, so a late reveal does not touch a destroyed WebView.
        if (!destroyed) webView.alpha = 1f
    }

    fun destroy() {
        // Repeated calls do nothing. Closing events ends the for loops in awaitReady and
        // awaitOutcome before the WebView is torn down.
        if (destroyed) return
        destroyed = true
        scope.cancel()
        events.close()
        webView.stopLoading()
        webView.destroy()
    }

    private fun onMessage(data: String?, reply: JavaScriptReplyProxy) {
        // Input that is not valid JSON or not an object gives a null obj and a null kind, which
        // goes to the reject branch.
        val obj = data?.let { runCatching { Json.parseToJsonElement(it).jsonObject }.getOrNull() }
        val kind = (obj?.get("m") as? JsonPrimitive)?.contentOrNull
        // A known kind with a bad payload also maps to null. For example, a track message without
        // a string event is rejected just like {"m":"ping"}.
        val event = when (kind) {
            "ready" -> H5Event.Ready
            "close" -> H5Event.Close
            "frame" -> H5Event.Frame
            "track" -> (obj["event"] as? JsonPrimitive)?.contentOrNull?.let { H5Event.Track(it) }
            "navigate" -> H5Event.Navigate(obj)
            "user" -> H5Event.User(reply)
            else -> null
        }
        // Rejected messages are passed to onProtocolVersionReject and never reach events.
        if (event == null) onProtocolVersionReject("h5_protocol") else events.trySend(event)
    }

    private inner class PopupWebViewClient : WebViewClient() {
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            val url = request.url.toString()
            // A path means the URL is under the package. A missing file gets 404 rather than
            // falling through to the network.
            val path = H5PopupPolicy.packagePathOf(url)
            if (path != null) {
                val bytes = files[path] ?: return blocked(404, "Not Found")
                // The MIME type comes from the file extension via mimeOf. The charset is fixed at
                // utf-8.
                return WebResourceResponse(mimeOf(path), "utf-8", ByteArrayInputStream(bytes))
            }
            // Whitelisted images load from the network; everything else is refused.
            return if (H5PopupPolicy.isAllowedImageUrl(url)) null else blocked(403, "Forbidden")
        }

        // The page never navigates away from the package.
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = true

        /**
         * This only moves the stage to page. Readiness comes from the page's own ready message.
         */
        override fun onPageFinished(view: WebView, url: String?) {
            events.trySend(H5Event.PageFinished)
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // A main-frame failure fails the whole popup. For subresources, only whitelisted image
            // URLs are reported, and other failures are ignored.
            if (request.isForMainFrame) {
                events.trySend(H5Event.LoadFailed)
            } else if (H5PopupPolicy.isAllowedImageUrl(request.url.toString())) {
                onImageFail()
            }
        }

        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
            // Same split as onReceivedError, but for responses that carry an HTTP error status.
            if (request.isForMainFrame) {
                events.trySend(H5Event.LoadFailed)
            } else if (H5PopupPolicy.isAllowedImageUrl(request.url.toString())) {
                onImageFail()
            }
        }

        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            events.trySend(H5Event.RenderGone)
            // The WebView is dropped by the host; returning true keeps the app process alive.
            return true
        }
    }

    /** 回页面 `popup.user()` 的查询。 */
    fun replyUser(reply: JavaScriptReplyProxy) {
        val user = buildJsonObject {
            put("m", "user")
            put("v", buildJsonObject {
                // A value of the wrong type falls back to false, 0 or JSON null. For example, a
                // VipLevel of 3.0 as a Double becomes 3.
                put("isLoggedIn", bridge.userField(PopupUserField.IsLoggedIn) as? Boolean ?: false)
                put("vipLevel", (bridge.userField(PopupUserField.VipLevel) as? Number)?.toInt() ?: 0)
                val expireAt = bridge.userField(PopupUserField.VipExpireAt) as? Number
                if (expireAt == null) put("vipExpireAt", JsonNull) else put("vipExpireAt", expireAt.toLong())
            })
        }
        // A failed post is swallowed, so the page just gets no answer.
        runCatching { reply.postMessage(user.toString()) }
    }

    companion object {
        /**
         * The .invalid top-level domain is reserved and never resolves, so only the interceptor
         * can answer it.
         */
        const val ORIGIN = "https://h5popup.invalid"
        const val CHANNEL = "__myukoPopup"

        /**
         * Gives an empty body with the given status, so a blocked request ends there without being
         * fetched.
         */
        private fun blocked(code: Int, reason: String) =
            WebResourceResponse("text/plain", "utf-8", code, reason, emptyMap(), ByteArrayInputStream(ByteArray(0)))

        /**
         * The extension is the text after the last dot, lowercased. For example, img/Logo.PNG
         * gives image/png. A name without a dot gives an empty extension and
         * application/octet-stream.
         */
        private fun mimeOf(path: String): String = when (path.substringAfterLast('.', "").lowercase()) {
            "html", "htm" -> "text/html"
            "css" -> "text/css"
            "js" -> "application/javascript"
            "json" -> "application/json"
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "gif" -> "image/gif"
            "webp" -> "image/webp"
            "svg" -> "image/svg+xml"
            else -> "application/octet-stream"
        }
    }
}

/**
 * 等就绪门闩：页面 ready 前的事件里，user/track 照常应答，其余决定门闩结果。
 * [onReadyAt] 收到就绪时刻，[onStage] 收到所处阶段（load → page → ready）。
 */
internal suspend fun awaitReady(
    controller: H5WebViewController,
    onReadyAt: (Long) -> Unit,
    onStage: (String) -> Unit,
): PreReady {
    // Iterates the channel, suspending until each event arrives. Events are consumed, so none of
    // them is seen again by awaitOutcome.
    for (event in controller.events) {
        when (event) {
            H5Event.Ready -> {
                onStage("ready")
                // The ready time uses uptimeMillis, which does not jump with wall-clock changes.
                onReadyAt(SystemClock.uptimeMillis())
                return PreReady.Ready
            }
            H5Event.Close -> return PreReady.Closed
            H5Event.Frame -> return PreReady.FrameViolation
            H5Event.RenderGone -> return PreReady.RenderGone
            H5Event.LoadFailed -> return PreReady.Fail
            H5Event.PageFinished -> onStage("page")
            is H5Event.Track -> Unit
            is H5Event.Navigate -> Unit // not on screen yet: nothing to navigate from
            is H5Event.User -> controller.replyUser(event.reply)
        }
    }
    // The channel closes only when the controller is destroyed.
    return PreReady.Closed
}

/**
 * 上屏后等结局：用户关闭、跳转、页面违规或渲染进程退出。返回（关闭原因, broken）。
 * 跳转先经 [finish] 关窗，再交 [bridge] 导航；白名单外的页面按 runtime 拒绝上报，弹窗不关。
 */
internal suspend fun awaitOutcome(
    controller: H5WebViewController,
    reporter: CustomPopupReporter,
    finish: (String?, Boolean) -> Unit,
    bridge: PopupBridge,
): Pair<String?, Boolean> {
    // Any event that returns here ends the popup. The Boolean tells whether it ended broken.
    for (event in controller.events) {
        when (event) {
            H5Event.Close -> return CloseReason.UserDismiss.code to false
            // A frame message, a render exit or a load failure all count as broken. A user close
            // does not.
            H5Event.Frame -> return "h5_frame" to true
            H5Event.RenderGone -> return "render_gone" to true
            H5Event.LoadFailed -> return "h5_load_fail" to true
            H5Event.Ready, H5Event.PageFinished -> Unit
            is H5Event.Track -> bridge.track(event.event, emptyMap())
            is H5Event.User -> controller.replyUser(event.reply)
            is H5Event.Navigate -> {
                // A rejected target has already been reported by resolveNavigate. continue keeps
                // the popup open and waits for more events.
                val action = resolveNavigate(event.message, reporter) ?: continue
                reporter.click(action.page, popupActionType(action))
                // The click is reported, finish closes the popup, and only then does the bridge
                // navigate away.
                finish("navigate", false)
                bridge.navigate(action)
                return "navigate" to false
            }
        }
    }
    // A closed channel, which comes from destroy, counts as a user dismissal.
    return CloseReason.UserDismiss.code to false
}

/** `{page, params}` 过 [AppPageTable]：黑名单、未识别或参数不合法都拒绝（返回 null）。 */
private fun resolveNavigate(message: JsonObject, reporter: CustomPopupReporter): TemplateAction.AppPage? {
    // A missing or non-string page gives null, which is reported as h5_page_forbidden.
    val page = (message["page"] as? JsonPrimitive)?.contentOrNull
    val spec = page?.let { AppPageTable.spec(it) }
    if (spec == null) {
        // A known page with no spec (a blacklisted one) is reported as forbidden. Only a page that
        // AppPageTable does not recognise is reported as unknown.
        val reason = if (page != null && AppPageTable.isUnknownPage(page)) "h5_page_unknown" else "h5_page_forbidden"
        reporter.reject(reason, "runtime")
        return null
    }
    // Missing or non-object params are validated as an empty object.
    val params = message["params"] as? JsonObject ?: JsonObject(emptyMap())
    val args = AppPageTable.validate(spec, params) ?: run {
        reporter.reject("h5_page_params", "runtime")
        return null
    }
    return TemplateAction.AppPage(spec.name, args)
}
