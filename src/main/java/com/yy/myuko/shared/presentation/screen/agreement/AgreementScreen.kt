/*
 * Fetches agreement text at runtime and shows either the privacy policy or the user agreement as
 * plain paragraphs. A produceState coroutine keyed on privacy and retryTick builds an
 * AgreementApi, calls getAgreement, and passes the chosen field through agreementBodyOf. The
 * result becomes Loading, Failed or Loaded. Tapping the Failed hint increments retryTick, which
 * restarts the coroutine.
 */
package com.yy.myuko.shared.presentation.screen.agreement

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.base.api.AgreementApi
import com.yy.myuko.shared.presentation.widget.NavBar
import com.yy.myuko.shared.presentation.widget.SingleText

import java.util.concurrent.CancellationException

import org.koin.mp.KoinPlatform

// `#` ~ `######` 开头、后接空白或行尾的标题行。
private val DraftHeadingRegex = Regex("^\\s*#{1,6}(\\s|$)")

// 独占一行的单个 html 实体（如 `&amp;` / `&#169;`）。
private val StrayEntityRegex = Regex("^\\s*&#?[A-Za-z0-9]+;\\s*$")

/**
 * 协议 / 隐私政策阅读页 —— 运行时拉取协议正文，跳过 `#` 标题行，只保留正文（纯文本展示、不渲染标题/富文本）。
 *
 * 拉取状态：
 * - [AgreementLoad.Loading]：显示 "加载中…"；
 * - [AgreementLoad.Failed]（请求失败/拆不出正文）：显示 "加载失败，点击重试"，点它重拉；
 * - [AgreementLoad.Loaded]：按段渲染正文。
 *
 * 参数 [privacy] 决定取哪份正文：true => 隐私政策，false => 用户协议。
 */
@Composable
fun AgreementScreen(privacy: Boolean, onBack: () -> Unit) {
    // retryTick 变化 -> 不同 key -> produceState 重跑（Retry 点击靠此重拉）。
    val retryTick = remember { mutableIntStateOf(0) }
    // Changing either key cancels the running fetch and starts a new one. Before the first result
    // arrives the screen shows Loading.
    val load = produceState<AgreementLoad>(AgreementLoad.Loading, privacy, retryTick.intValue) {
        // Reset on every rerun, so a retry shows Loading instead of the old Failed state while the
        // new request runs.
        value = AgreementLoad.Loading
        // getOrNull yields null for a dependency that is not registered, and those nulls are
        // passed to AgreementApi unchanged.
        val api = AgreementApi(
            KoinPlatform.getKoin().getOrNull<SemanticInvoker>(),
            KoinPlatform.getKoin().getOrNull<AuthSessionManager>(),
        )
        // A Left result becomes Failed. A Right result becomes Failed only when agreementBodyOf
        // finds no displayable line.
        value = try {
            api.getAgreement().fold(
                ifLeft = { AgreementLoad.Failed },
                ifRight = { data ->
                    agreementBodyOf(if (privacy) data.privacyPolicy else data.userAgreement, privacy)
                        ?.let { AgreementLoad.Loaded(it) } ?: AgreementLoad.Failed
                },
            )
        } catch (e: CancellationException) {
            // Rethrown so that a cancellation caused by a key change or by leaving the screen ends
            // the coroutine instead of being reported as Failed.
            throw e
        } catch (e: Exception) {
            // Any other exception from building or calling the API is shown as the retryable
            // Failed state.
            AgreementLoad.Failed
        }
    }.value

    Column(
        modifier = Modifier.fillMaxSize().background(MyukoTheme.colorScheme.bgColorPage),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        NavBar(agreementTitle(privacy), onBack)
        // weight(1f) gives the content area all the height left below the NavBar.
        Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
            when (load) {
                AgreementLoad.Loading -> CenterHint("加载中…")
                // 失败：点它重拉（改变 retryTick 重跑 produceState）。
                AgreementLoad.Failed -> CenterHint("加载失败，点击重试") { retryTick.intValue++ }
                is AgreementLoad.Loaded -> AgreementBodyView(load.body)
            }
        }
    }
}

/** 正文展示 —— 可滚动，每段一个 [SingleText]，不限行数。 */
@Composable
private fun AgreementBodyView(body: AgreementBody) {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(MyukoTheme.paddings.medium),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.small),
        horizontalAlignment = Alignment.Start,
    ) {
        body.paragraphs.forEach { paragraph ->
            SingleText(
                text = paragraph,
                modifier = Modifier.fillMaxWidth(),
                color = MyukoTheme.colorScheme.textAndIconColorPrimary,
                softWrap = true,
                maxLines = Int.MAX_VALUE,
                style = MyukoTheme.typography.bodyMedium,
            )
        }
    }
}

/** 居中提示文字；给了 [onClick] 时可点击。 */
@Composable
private fun CenterHint(text: String, onClick: (() -> Unit)? = null) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        SingleText(
            text = text,
            modifier = if (onClick != null) {
                // Clickable only when a retry callback is passed. Loading hints stay inert.
                Modifier.clickable(
                    interactionSource = null,
                    indication = LocalFocusRingOnlyIndication.current,
                    enabled = true,
                    onClick = onClick,
                )
            } else {
                Modifier
            },
            color = MyukoTheme.colorScheme.textAndIconColorSecondary,
            textAlign = TextAlign.Center,
            style = MyukoTheme.typography.bodyMedium,
        )
    }
}

/**
 * 把拉来的协议原文解成 [AgreementBody]：跳过 `#` 标题行，只留要显示的那份的正文行。
 * 遇到含另一份名字（`user_agreement` / `privacy_policy`）的标题行开始跳过，遇到含本份名字的标题行恢复。
 * 空白行、独占一行的 html 实体、含两份名字占位的行都不进正文；一行不剩时返回 null。
 */
fun agreementBodyOf(raw: String, privacy: Boolean): AgreementBody? {
    // Section names are matched case-insensitively against heading lines.
    val wanted = if (privacy) "privacy_policy" else "user_agreement"
    val other = if (privacy) "user_agreement" else "privacy_policy"
    // Starts false, so body lines that come before any heading are kept.
    var skipping = false
    val out = ArrayList<String>()
    for (line in raw.lines()) {
        // A run of 1 to 6 '#' must be followed by whitespace or the line end, so "#tag" is treated
        // as body text. A heading naming neither section leaves skipping as it is. A heading
        // naming both turns skipping on, because the other name is checked first.
        if (DraftHeadingRegex.containsMatchIn(line)) {
            if (line.contains(other, ignoreCase = true)) {
                skipping = true
            } else if (line.contains(wanted, ignoreCase = true)) {
                skipping = false
            }
            continue // 标题行本身不进正文
        }
        // For example, with privacy=true and raw "# user_agreement\nA\n# privacy_policy\nB", A is
        // skipped here and only B survives.
        if (skipping) continue
        // Only trailing whitespace is removed, so leading indentation stays in the displayed
        // paragraph.
        val content = line.trimEnd()
        // Blank lines, a lone entity such as "&amp;", and any line mentioning either section name
        // are all dropped.
        if (content.isNotBlank() &&
            !StrayEntityRegex.matches(content) &&
            !content.contains("privacy_policy", ignoreCase = true) &&
            !content.contains("user_agreement", ignoreCase = true)
        ) out.add(content)
    }
    // A null return here makes the caller show Failed.
    if (out.isEmpty()) return null
    return AgreementBody(out)
}

/**
 * Returns the NavBar title: 隐私政策 when privacy is true, otherwise 用户协议.
 */
fun agreementTitle(privacy: Boolean): String = if (privacy) "隐私政策" else "用户协议"
