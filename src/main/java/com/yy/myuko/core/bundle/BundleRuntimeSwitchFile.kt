package com.yy.myuko.core.bundle

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

/**
 * The bundle-runtime switch file: a JSON object holding the `n27.bundle_runtime` flag and, once fused, the
 * `n27.fused_shell` key of the shell it was fused under. The file is replaced atomically, never edited in place.
 */
object BundleRuntimeSwitchFile {
    private const val KEY = "n27.bundle_runtime"
    private const val FUSED_KEY = "n27.fused_shell"

    /**
     * Applies a remote proposal. The switch is written enabled only if [remoteProposal] is true, the file is
     * not fused under [shellKey] and an existing file has a readable flag. The fused key is carried over only
     * when it matches [shellKey]. Returns true iff the file was rewritten.
     */
    @Synchronized
    fun applyRemote(file: File, remoteProposal: Boolean, shellKey: String): Boolean {
        // Read before writing so that a fuse under this same shell key is carried into the
        // rewritten file.
        val fused = readFusedShell(file)
        // shellKey is never null, so a file that is not fused is never profiled. A fuse under
        // another key is dropped on rewrite.
        val profiled = fused == shellKey
        // An existing file whose flag cannot be read is rewritten as disabled.
        val readable = !(file.isFile && readEnabled(file) == null)
        val enabled = remoteProposal && !profiled && readable
        // write skips the disk when the text is unchanged, so repeating the same proposal returns
        // false.
        return write(file, enabled, if (profiled) fused else null)
    }

    /**
     * Applies a raw remote value. When it does not parse, nothing happens if there is no file yet;
     * otherwise it is applied as an enabling proposal.
     */
    fun applyRemoteRaw(file: File, raw: String?, shellKey: String): Boolean {
        // Only a null raw value fails to parse, because any other text parses to false. With an
        // existing file, null becomes true, which applyRemote still gates on the fuse and the
        // flag's readability.
        val proposal = parseRemote(raw) ?: if (file.isFile) true else return false
        return applyRemote(file, proposal, shellKey)
    }

    /** `"1"` or `"true"` (trimmed, case-insensitive) ⇒ true, any other text ⇒ false, null ⇒ null. */
    fun parseRemote(value: String?): Boolean? =
        value?.trim()?.lowercase()?.let { it == "1" || it == "true" }

    /** The shell key the file was fused under, or null when the file is missing, unreadable or not fused. */
    fun readFusedShell(file: File): String? = runCatching {
        if (!file.isFile) return@runCatching null
        (Json.parseToJsonElement(file.readText()) as? JsonObject)?.get(FUSED_KEY)?.let {
            (it as? JsonPrimitive)?.contentOrNull
        }
    }.getOrNull()

    /**
     * Boot-time gate: a missing file counts as enabled; an unreadable, corrupt or disabled file counts as
     * disabled.
     */
    fun enabledOnBoot(file: File): Boolean =
        !file.isFile || runCatching { enabledOnBootText(file.readText()) }.getOrDefault(false)

    /** Text form of [enabledOnBoot]; a text starting with [FUSED_PREFIX] is rejected without a JSON parse. */
    internal fun enabledOnBootText(text: String): Boolean =
        text.startsWith(FUSED_PREFIX) == false && parseEnabled(text) == true

    /** The boolean flag, or null if the text is not an object carrying a boolean flag. */
    private fun parseEnabled(text: String): Boolean? {
        val obj = Json.parseToJsonElement(text) as? JsonObject ?: return null
        return (obj[KEY] as? JsonPrimitive)?.booleanOrNull
    }

    /**
     * A read failure, a parse failure or a non-boolean flag all yield null here.
     */
    private fun readEnabled(file: File): Boolean? = runCatching { parseEnabled(file.readText()) }.getOrNull()

    /** Writes [enabled] and [fused] unless the file already holds exactly that text. Returns true iff it wrote. */
    private fun write(
        file: File,
        enabled: Boolean,
        fused: String?,
    ): Boolean {
        // The check compares against this exact encoding, so a file with the same values but
        // different key order or whitespace is still rewritten.
        val text = encode(enabled, fused)
        // Compared byte for byte against the encoded text.
        val unchanged = runCatching { file.isFile && file.readText() == text }.getOrDefault(false)
        if (unchanged) return false
        atomicWrite(file, text)
        return true
    }

    /** Encodes the switch as a JSON object; the flag always comes first, so a disabled file starts with [FUSED_PREFIX]. */
    fun encode(
        enabled: Boolean,
        fused: String?,
    ): String =
        JsonObject(
            buildMap {
                // Must stay the first entry. FUSED_PREFIX depends on the flag opening the object,
                // and buildMap keeps insertion order.
                put(KEY, JsonPrimitive(enabled))
                fused?.let { put(FUSED_KEY, JsonPrimitive(it)) }
            },
        ).toString()

    /** Fuses the file under [shellKey]: disables the switch and records the key. Returns true iff the file changed. */
    @Synchronized
    fun fuse(file: File, shellKey: String): Boolean = write(file, false, shellKey)

    /** The literal start of an encoded file whose flag is false. */
    private const val FUSED_PREFIX = "{\"$KEY\":false"
}
