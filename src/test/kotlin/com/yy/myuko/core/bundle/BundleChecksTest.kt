/*
 * Exercises bundle admission checks: manifest parsing, ABI coverage of native libraries, and host
 * API version comparison. Parsing rejects reserved package prefixes and entry classes outside the
 * declared prefixes. Two small files in a temp directory are also covered: the runtime switch and
 * the slot record. Rejections surface as BundleRejectedException or a Rejected result, each
 * carrying a reason string.
 */
package com.yy.myuko.core.bundle

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.nio.file.Files

class BundleChecksTest {
    /**
     * Builds a manifest JSON with one package prefix, an entry class, bundleVersion 3,
     * requiredHostApi "0.2" and one native lib given only by name.
     */
    private fun manifest(prefix: String, entry: String) = """
        {"format":1,"files":{},"packagePrefixes":["$prefix"],"bundleVersion":3,
         "entryClass":"$entry","requiredHostApi":"0.2","nativeLibs":[{"name":"liba.so"}]}
    """.trimIndent()

    @Test
    fun manifestParsesAndRejectsReservedPrefixesAndOutsideEntries() {
        val parsed = BundleManifest.parse(manifest("com.acme.feature.", "com.acme.feature.Main"))
        assertEquals(3, parsed.bundleVersion)
        // A native lib given only by name parses with null as its second value.
        assertEquals(listOf(NativeLib("liba.so", null)), parsed.nativeLibs)
        val reserved = assertThrows(BundleRejectedException::class.java) { BundleManifest.parse(manifest("com.yy.", "com.yy.Main")) }
        assertEquals("reserved_prefix:com.yy.", reserved.reason)
        // "com.a.bc.Main" starts with the text "com.a.b" but not with the declared prefix
        // "com.a.b.", so it counts as outside.
        val outside = assertThrows(BundleRejectedException::class.java) { BundleManifest.parse(manifest("com.a.b.", "com.a.bc.Main")) }
        assertEquals("entry_outside_prefixes", outside.reason)
    }

    @Test
    fun abiCoverageAndHostVersionGate() {
        // The archive holds liba.so for arm64-v8a but the declared lib is libb.so, so the
        // rejection names the missing ABI and file.
        val result = AbiCoverage.check(listOf("lib/arm64-v8a/liba.so"), listOf("arm64-v8a"), listOf(NativeLib("libb.so", null)))
        assertEquals("so_missing:arm64-v8a/libb.so", (result as AbiCoverage.Result.Rejected).reason)
        // 0.3 against 0.2 passes and 0.3 against 1.0 fails.
        assertTrue(HostApiVersion.satisfies("0.3", "0.2"))
        assertFalse(HostApiVersion.satisfies("0.3", "1.0"))
    }

    @Test
    fun switchFileFollowsRemoteUntilFusedAndSlotRecordRoundTrips() {
        val dir = Files.createTempDirectory("n27").toFile()
        val switch = dir.resolve("switch.json")
        // With no switch file yet, the bundle runtime is enabled on boot.
        assertTrue(BundleRuntimeSwitchFile.enabledOnBoot(switch))
        // Applying the remote value "0" with shell key "shell-1" returns true and disables the
        // runtime on the next boot.
        assertTrue(BundleRuntimeSwitchFile.applyRemoteRaw(switch, "0", "shell-1"))
        assertFalse(BundleRuntimeSwitchFile.enabledOnBoot(switch))
        val records = SlotRecordFile(dir.resolve("slot.json")) { }
        // The written record reads back with an equal active slot.
        records.write(SlotRecord(active = SlotBundle(2, "ab"), shellKey = "shell-1"))
        assertEquals(SlotBundle(2, "ab"), records.read().active)
        dir.deleteRecursively()
    }
}
