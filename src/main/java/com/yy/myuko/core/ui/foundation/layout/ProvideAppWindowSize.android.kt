/*
 * Supplies composables below it with a window size class measured from the hosting activity's
 * current window. It walks the context chain to a ComponentActivity and keeps the latest
 * Configuration in state, which a change listener rewrites. The size class is recomputed from that
 * state whenever it changes. Without such an activity, content runs with no provided value.
 */
package com.yy.myuko.core.ui.foundation.layout

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.util.Consumer
import androidx.window.core.layout.WindowSizeClass
import androidx.window.core.layout.computeWindowSizeClass
import androidx.window.layout.WindowMetricsCalculator

/**
 * Android 端：取 **activity 窗口** 实测尺寸/密度派生 [WindowSizeClass]，经 [LocalAppWindowSizeClass] 提供给 [content]。
 *
 * **配置变更须刷新**：旋转 / 折叠等配置变更时，监听回调写入新的 [Configuration]，
 * 计算依赖该状态，新配置抵达即重新派生。
 *
 * 取不到 [ComponentActivity]（Preview/合成测试）→ 不 provide（[LocalAppWindowSizeClass] 保持 null），
 * 消费点回退 `currentWindowAdaptiveInfo()`。
 */
@SuppressLint("ConfigurationScreenWidthHeight")
@Composable
public fun ProvideAppWindowSize(content: @Composable () -> Unit) {
    val context = LocalContext.current
    // Keyed on the context, so the chain walk reruns only when a different context object arrives.
    val activity = remember(context) { context.findComponentActivity() }
    if (activity == null) {
        content()
        return
    }
    // 配置变更记录器：配置变更时回写新快照，驱动 windowSizeClass 重算（见下）。
    // screenWidthDp / screenHeightDp 亦作窗口度量无效时的回退输入。
    val configuration = remember(activity) { mutableStateOf(activity.resources.configuration) }
    DisposableEffect(activity) {
        // Stores a copy made by the Configuration copy constructor, so the state holds its own
        // snapshot rather than the instance handed to the listener.
        val listener = Consumer<Configuration> { configuration.value = Configuration(it) }
        activity.addOnConfigurationChangedListener(listener)
        // Removes the same listener instance when the activity changes or the composable leaves,
        // so the activity stops writing into dropped state.
        onDispose { activity.removeOnConfigurationChangedListener(listener) }
    }
    // Keyed on the configuration snapshot, so a configuration change triggers a new measurement
    // but a bare recomposition does not.
    val windowSizeClass = remember(configuration.value) {
        val calc = WindowMetricsCalculator.getOrCreate()
        // bounds = 当前窗口在屏幕上的区域（px）。
        val bounds = calc.computeCurrentWindowMetrics(activity).bounds
        val density = activity.resources.displayMetrics.density
        windowSizeClassOf(
            widthPx = bounds.width(),
            heightPx = bounds.height(),
            density = density,
            screenWidthDp = configuration.value.screenWidthDp,
            screenHeightDp = configuration.value.screenHeightDp,
        )
    }
    CompositionLocalProvider(LocalAppWindowSizeClass provides windowSizeClass, content = content)
}

/**
 * 沿 [Context] 链找宿主 [ComponentActivity]。命中返回；遇到非 [ComponentActivity] 的 [Activity]
 * 或链断返回 `null`，调用方判 null 走 [ProvideAppWindowSize] 不 provide 回退。
 */
private fun Context.findComponentActivity(): ComponentActivity? {
    var ctx: Context? = this
    while (ctx is ContextWrapper) {
        if (ctx is ComponentActivity) return ctx
        // Stops at the first Activity met, so the search never continues past an activity that is
        // not a ComponentActivity.
        if (ctx is Activity) return null
        ctx = ctx.baseContext
    }
    return null
}

/**
 * px 窗口度量 + 密度 → [WindowSizeClass]：px `/ density` 得 dp，再按 [WindowSizeClass.BREAKPOINTS_V1] 计算档位。
 * 输入防御：width/height/density 任一 `<= 0` 时，退用 config 的 screenWidthDp / screenHeightDp。
 */
internal fun windowSizeClassOf(
    widthPx: Int,
    heightPx: Int,
    density: Float,
    screenWidthDp: Int,
    screenHeightDp: Int,
): WindowSizeClass {
    // Example: 1080 by 2400 px at density 2.75 gives about 392.7 by 872.7 dp. A zero width, height
    // or density instead takes screenWidthDp and screenHeightDp from the configuration unchanged.
    val valid = widthPx > 0 && heightPx > 0 && density > 0f
    val widthDp = if (valid) widthPx / density else screenWidthDp.toFloat()
    val heightDp = if (valid) heightPx / density else screenHeightDp.toFloat()
    return WindowSizeClass.BREAKPOINTS_V1.computeWindowSizeClass(widthDp, heightDp)
}
