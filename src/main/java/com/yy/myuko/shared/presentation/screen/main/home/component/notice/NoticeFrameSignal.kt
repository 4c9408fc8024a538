/*
 * Waits for the notice WebView to put a frame on screen. It injects a script that sets a window
 * flag two animation frames later, then polls that flag from Kotlin. Each evaluateJavaScript
 * callback is turned into a suspend call that resumes with the script's result. Polling stops at
 * the first success or after 40 tries.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.notice

import com.multiplatform.webview.web.WebViewNavigator
import kotlin.coroutines.resume
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 基准信号：探测 rAF＝首个绘制帧是否提交。
 * 先注入双层 rAF 把 window.__noticeFrame 置 1，再每 30ms 轮询一次，最多 40 次（约 1.2s）；
 * 超时返回 false。
 */
internal suspend fun awaitNoticeFrameSignal(navigator: WebViewNavigator): Boolean {
    noticeDiagLog.i { "NoticeFrameProbe start_sent t_ms=${NoticeRevealClock.elapsedMs()}" }
    // If the flag is already set, the script returns 1 and leaves it alone, so a later probe after
    // a commit does not reset it. Otherwise it clears the flag and sets it only inside the nested
    // second frame callback.
    val startRet = suspendCancellableCoroutine<String?> { cont ->
        navigator.evaluateJavaScript(
            "(function(){if(window.__noticeFrame)return 1;" +
                "window.__noticeFrame=0;" +
                "requestAnimationFrame(function(){requestAnimationFrame(function(){window.__noticeFrame=1})});" +
                "return 0})()",
        ) { cont.resume(it) }
    }
    noticeDiagLog.i { "NoticeFrameProbe start_cb t_ms=${NoticeRevealClock.elapsedMs()} ret=${noticeJsRetForLog(startRet)}" }
    var raf = false
    var checks = 0
    // There are 40 polls with a 30ms delay before each, so waiting lasts at least about 1.2s plus
    // the time each evaluation takes.
    for (i in 0 until 40) {
        delay(30L)
        // This counts the polls that ran for the log. A hit on the third poll logs checks=3.
        checks = i + 1
        val ret = suspendCancellableCoroutine<String?> { cont ->
            navigator.evaluateJavaScript("(function(){return window.__noticeFrame===1?1:0})()") {
                cont.resume(it)
            }
        }
        if (noticeFrameProbeDone(ret)) {
            raf = true
            break
        }
    }
    noticeDiagLog.i {
        "NoticeFrameProbe raf=${if (raf) "committed" else "not_arrived"} checks=$checks " +
            "t_ms=${NoticeRevealClock.elapsedMs()}"
    }
    return raf
}
