/*
 * Lets a debug build switch the engine's audio track from an adb broadcast or from a debug
 * property. onFirstFrame registers the receiver through install and then applies the property
 * once; later broadcasts reach apply through the receiver, and their "v" extra falls back to the
 * property. apply parses the text into a Spec, keeps tracks whose type is 1, picks one, logs the
 * outcome and calls select only when the pick differs from the current index. release sets a
 * one-way flag that turns every later call into a no-op. The secondary constructor turns a Context
 * into the register and unregister functions.
 */
package com.yy.myuko.feature.videoplayer.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.garlenex.player.engine.mao.MaoEngine

/**
 * 仅 debug：通过 adb broadcast 或 debug 属性自动切换音轨。
 */
internal class DebugAudioTrackSelector(
    private val debugEnabled: Boolean,
    private val readProperty: () -> String?,
    private val tracks: () -> List<MaoEngine.TrackInfo>,
    private val current: () -> Int,
    private val select: (Long) -> Unit,
    private val register: (BroadcastReceiver, IntentFilter) -> Boolean,
    private val unregister: (BroadcastReceiver) -> Unit,
    private val tag: String,
) {
    /**
     * Parsed form of a spec string; label is what the log prints after want=.
     */
    sealed class Spec(val label: String) {
        class Index(val index: Int) : Spec("#$index")
        class Language(val text: String) : Spec(text)
        object ListOnly : Spec("list")
    }
    /**
     * True only when register reported success, so install registers at most once and release
     * unregisters only what was registered.
     */
    private var registered = false
    private var released = false

    /** 仅 debug：broadcast 自动切音轨。`adb shell am broadcast -a com.yy.myuko.debug.SELECT_AUDIO_TRACK --es v <eng|index|list>` */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The filter already limits the action, but any other intent is still ignored here.
            if (intent?.action != "com.yy.myuko.debug.SELECT_AUDIO_TRACK") return
            // 没带 v 时回落到 debug 属性
            val spec = intent.getStringExtra("v")
                ?: readOrNull()
            // If there is neither an extra nor a property, parse gets null and apply returns
            // without logging.
            apply("broadcast", spec)
        }
    }

    /** 生产入口：把 Context 拆成注册/反注册函数，业务逻辑走主构造。 */
    constructor(
        context: Context,
        debugEnabled: Boolean,
        readProperty: () -> String?,
        tracks: () -> List<MaoEngine.TrackInfo>,
        current: () -> Int,
        select: (Long) -> Unit,
        tag: String,
    ) : this(
        debugEnabled,
        readProperty,
        tracks,
        current,
        select,
        { receiver, filter ->
            // 调试专用：仅用 applicationContext 注册。
            kotlin.runCatching {
                // From API 33 registerReceiver takes an export flag; RECEIVER_EXPORTED lets
                // broadcasts sent from outside the app, such as from adb shell, reach the
                // receiver.
                if (Build.VERSION.SDK_INT >= 33) {
                    context.applicationContext.registerReceiver(
                        receiver, filter, android.content.Context.RECEIVER_EXPORTED,
                    )
                } else {
                    context.applicationContext.registerReceiver(receiver, filter)
                }
            }.onFailure { failure ->
                MyukoGarlenexMediampPlayer.logger.w {
                    "GarlenexPlayer debug_audio_track register failed: ${failure::class.simpleName}"
                }
            }.isSuccess
        },
        { receiver -> kotlin.runCatching { context.applicationContext.unregisterReceiver(receiver) } },
        tag,
    )

    /** readProperty 读取异常不能炸 onReceive/apply。 */
    private fun readOrNull(): String? = runCatching { readProperty() }.getOrNull()

    /**
     * 仅 debug：按 spec 自动切音轨。
     * 返回实际发出 select 的音轨 index；list / 未命中 / 已是当前轨时返回 null。
     */
    internal fun apply(reason: String, spec: String?): Long? {
        if (!debugEnabled || released) return null
        val wanted = parse(spec) ?: return null
        // If tracks or current throws, apply falls back to an empty list or -1, so a failing
        // engine still yields a log line instead of an exception out of onReceive.
        val audio = runCatching(tracks).getOrDefault(emptyList()).filter { it.type == 1 }
        val cur = runCatching(current).getOrDefault(-1)
        val picked = if (wanted is Spec.ListOnly) null else pick(audio, wanted)
        // Example: spec "eng", tracks 1:"en" and 2:"eng", current 2; pick finds 2 by exact match,
        // which equals cur, so action is "already" and nothing is selected.
        val action = when {
            wanted is Spec.ListOnly -> "list"
            picked == null -> "no_match"
            picked.index == cur -> "already"
            else -> "select"
        }
        MyukoGarlenexMediampPlayer.logger.i {
            "GarlenexPlayer event=debug_audio_track player=$tag reason=$reason " +
                "want=${wanted.label} cur=$cur pick=${picked?.index ?: -1} action=$action " +
                "tracks=${describe(audio)}"
        }
        if (action != "select") return null
        // picked cannot be null here, because "select" is only chosen when picked is non-null.
        val selected = picked!!.index.toLong()
        // A failed select is only logged; the index is still returned as if it had been sent.
        runCatching { select(selected) }.onFailure { failure ->
            MyukoGarlenexMediampPlayer.logger.w {
                "GarlenexPlayer debug_audio_track select failed: ${failure::class.simpleName}"
            }
        }
        return selected
    }

    /** 注册 debug broadcast 接收器（只注册一次）。 */
    internal fun install() {
        if (!debugEnabled || registered || released) return
        registered = register(
            receiver,
            IntentFilter("com.yy.myuko.debug.SELECT_AUDIO_TRACK"),
        )
    }

    /** 首帧：注册接收器并按当前 debug 属性切音轨。 */
    fun onFirstFrame() {
        if (!debugEnabled || released) return
        install()
        apply("first_frame", readOrNull())
    }

    /** 标记释放并反注册已注册的接收器。 */
    fun release() {
        // Set before unregistering, so install, apply and onFirstFrame do nothing from now on,
        // whether or not registration had succeeded.
        released = true
        if (registered) {
            unregister(receiver)
            registered = false
        }
    }

    companion object {
        /**
         * Examples: " 2 " gives Index(2), "-1" gives null, "LIST" gives ListOnly, "ENG" gives
         * Language("ENG"), and blank or null gives null.
         */
        fun parse(spec: String?): Spec? {
            val raw = spec?.trim().orEmpty()
            if (raw.isEmpty()) return null
            if (raw.equals("list", ignoreCase = true)) return Spec.ListOnly
            val index = raw.toIntOrNull()
            return if (index != null) {
                if (index < 0) null else Spec.Index(index)
            } else {
                Spec.Language(raw)
            }
        }

        /** 语言优先精确命中，前缀双向包含兜底，最后 title 子串；都不中 -> null（沿用当前轨，绝不把音轨置空）。 */
        fun pick(audio: List<MaoEngine.TrackInfo>, spec: Spec): MaoEngine.TrackInfo? {
            if (spec is Spec.ListOnly) return null
            // Index matches the track's own index field, not its position in the list.
            if (spec is Spec.Index) return audio.find { it.index == spec.index }
            val lang = (spec as Spec.Language).text.lowercase()
            return audio.find { it.language.lowercase() == lang }
                ?: audio.find {
                    // Empty languages are skipped, since every lang starts with "". Matching works
                    // both ways: "en" matches "eng" and "eng" matches "en".
                    val candidate = it.language.lowercase()
                    candidate.isNotEmpty() && (candidate.startsWith(lang) || lang.startsWith(candidate))
                }
                ?: audio.find { it.title.lowercase().contains(lang) }
        }

        /**
         * Example: index 3, "eng", "aac", 2 channels, title "Main", default and selected gives
         * "3:eng:aac:2ch:Maind*".
         */
        fun describe(audio: List<MaoEngine.TrackInfo>): String =
            audio.joinToString(",", "[", "]") { track ->
                buildString {
                    append(track.index)
                    append(':')
                    append(track.language.ifEmpty { "-" })
                    append(':')
                    append(track.codec.ifEmpty { "-" })
                    append(':')
                    append(track.channels)
                    append("ch")
                    if (track.title.isNotEmpty()) {
                        append(':')
                        append(track.title)
                    }
                    if (track.isDefault) {
                        append('d')
                    }
                    if (track.selected) {
                        append('*')
                    }
                }
            }
    }
}
