/*
 * Drives MandatoryUpdateController through one mandatory patch, with a downloader that either
 * writes the expected bytes or reports a chunk failure. controller resets the stored record and
 * publishes a checked notice on a MandatoryNoticeBus. It wires the controller to lambdas that
 * collect applied patches, give-ups and sent reports, so tests can read them. The tests cover
 * success up to ReadyToRestart, retries that end in a release letting the user through, and a
 * give-up record older than a day.
 */
package com.yy.myuko.business.hotplug.mandatory

import com.yy.myuko.business.hotplug.model.DownloadMode
import com.yy.myuko.business.hotplug.model.PatchReportRequest
import com.yy.myuko.business.hotplug.model.UpdatePackage
import com.yy.myuko.business.hotplug.model.UpdatePackageType
import com.yy.myuko.business.hotplug.util.HotplugRunMutex
import com.yy.myuko.shared.presentation.app.MandatoryVisualKind
import com.yy.myuko.shared.presentation.app.toVisual
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MandatoryUpdateControllerTest {
    private val bytes = "mandatory patch".toByteArray()
    /**
     * Lowercase hex MD5 of bytes, two digits per byte. It serves both as the notice's target and
     * as the package checksum, so the bytes the downloader writes match it.
     */
    private val md5 = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
    /**
     * JUnit makes a new instance per test, and nanoTime gives each one its own folder for
     * downloaded patch files.
     */
    private val dir = File(System.getProperty("java.io.tmpdir"), "mandatory-" + System.nanoTime()).apply { mkdirs() }
    private val patch = UpdatePackage("p1", UpdatePackageType.Patch, "1.0.1", bytes.size.toLong(), md5, "https://cdn/p1.apk", "key", DownloadMode.Fetch)
    private val base = MandatoryReportBase("task", "device", "1.0.0", null, emptyMap())
    private val sent = mutableListOf<PatchReportRequest>()
    private val giveUps = mutableListOf<Triple<String, FailStage, Int>>()

    /**
     * One object acts as both record store and report outbox. Being an object, it is shared by
     * every test, which is why controller clears record first. Its outbox methods store nothing.
     */
    private object Memory : MandatoryRecordStore, MandatoryReportOutbox {
        var record: MandatoryRecord? = null
        override suspend fun read() = record
        override suspend fun write(record: MandatoryRecord?) { this.record = record }
        override suspend fun all() = emptyList<PendingMandatoryReport>()
        override suspend fun add(report: PendingMandatoryReport) = Unit
        override suspend fun remove(traceId: String?) = Unit
    }

    private fun controller(scope: CoroutineScope, downloadOk: Boolean, applied: MutableList<DownloadedPatch>): MandatoryUpdateController {
        Memory.record = null
        val bus = MandatoryNoticeBus()
        bus.publish(MandatoryCheckOutcome.Checked(MandatoryUpdateNotice(true, md5, patch, base)))
        // The download lambda either writes bytes to the path or passes the failure text on, and
        // returns downloadOk as its result. The applier records each patch and reports success.
        // The three 1 ms retry delays keep the failure test quick, while it still expects four
        // failed downloads in all.
        return MandatoryUpdateController(
            readMandatoryPending = bus::awaitOutcome,
            loadedPatch = { LoadedPatchInfo(null, null) },
            downloader = GarlenexMandatoryPatchDownloader(
                runMutex = HotplugRunMutex(),
                pathOf = { File(dir, "patch_${it.updatePackageId}.apk").path },
                download = { _, path, onFailure ->
                    if (downloadOk) File(path).writeBytes(bytes) else onFailure("0/4 chunks timeout")
                    downloadOk
                },
                pin = bus::pin,
            ),
            applier = { applied += it; true },
            restartApp = {},
            recheckDecide = { null },
            store = Memory,
            versionCode = { "" },
            onGiveUp = { target, stage, failures -> giveUps += Triple(target, stage, failures) },
            reporter = MandatoryFailureReporter({ sent += it; MandatorySendResult.Sent }, Memory, { null }, scope),
            buildReportRequest = { base },
            isPatchReverted = { false },
            retryDelaysMs = listOf(1L, 1L, 1L),
        )
    }

    @Test
    fun aMandatoryPatchIsFetchedInstalledAndAsksForARestart() = runBlocking {
        val applied = mutableListOf<DownloadedPatch>()
        val controller = controller(CoroutineScope(Dispatchers.Default), downloadOk = true, applied)
        controller.start()
        val state = withTimeout(10_000) { controller.state.first { it is MandatoryUpdateState.ReadyToRestart } }
        assertEquals(listOf(DownloadedPatch(File(dir, "patch_p1.apk").path, md5, "p1")), applied)
        assertEquals(MandatoryVisualKind.Done, state.toVisual()?.kind)
        assertEquals(null, Memory.record)
    }

    @Test
    fun failedDownloadsRetryThenLetTheUserThrough() = runBlocking {
        val applied = mutableListOf<DownloadedPatch>()
        val controller = controller(this, downloadOk = false, applied)
        controller.start()
        val state = withTimeout(10_000) { controller.state.first { it is MandatoryUpdateState.Passed } }
        assertEquals(MandatoryUpdateState.Passed(PassReason.Released), state)
        assertEquals(listOf(Triple(md5, FailStage.Download, 4)), giveUps)
        assertTrue(applied.isEmpty())
        // The reporter sends in the background, so the test polls every 5 ms until four reports
        // have arrived before checking their actions.
        withTimeout(10_000) { while (sent.size < 4) kotlinx.coroutines.delay(5) }
        // Three failure reports, then the release.
        assertEquals(listOf("failure", "failure", "failure", "release"), sent.map { it.context?.get("action") })
        assertEquals("0/4 chunks timeout", sent.first().errorMsg)
    }

    @Test
    fun aTargetGivenUpOnMoreThanADayAgoGetsItsRetriesAgain() = runBlocking {
        val controller = controller(this, downloadOk = false, mutableListOf())
        // Set after controller(), whose reset would clear it, and before start, so the controller
        // reads it. Four failures recorded 25 hours ago are past one day, so the controller
        // downloads again and gives up anew with four failures.
        Memory.record = MandatoryRecord(md5, "", failures = 4, gaveUpAtMs = System.currentTimeMillis() - 25 * 60 * 60 * 1000L)
        controller.start()
        withTimeout(10_000) { controller.state.first { it is MandatoryUpdateState.Passed } }
        assertEquals(listOf(Triple(md5, FailStage.Download, 4)), giveUps)
    }
}
