/*
 * Checks whether a service registered through META-INF/services can actually be loaded, and turns
 * the results into one diagnostic string. probeService reads every resource file for the service,
 * collects the distinct implementation names and tries to load each one. It records each failure
 * as "implName:ExceptionSimpleName". probeMainDispatcher adds a direct load of the Android
 * dispatcher factory on top of that probe. Reading and loading are passed in as functions, so
 * parsing and formatting here depend on no class loader directly.
 */
@file:JvmName("BootServiceDiagKt")

package com.yy.myuko.app.tinker

const val KTOR_ENGINE_SERVICE = "io.ktor.client.HttpClientEngineContainer"
const val MAIN_DISPATCHER_SERVICE = "kotlinx.coroutines.internal.MainDispatcherFactory"
const val MAIN_DISPATCHER_FACTORY_ANDROID = "kotlinx.coroutines.android.AndroidDispatcherFactory"
const val BOOT_SERVICE_EXCEPTION_CLASS = "BootServiceMissing"
private const val MAX_BOOT_DIAG_CHARS = 8 * 1024
private const val MAX_CLASSLOADER_DEPTH = 6
private const val MAX_CLASSLOADER_CHARS = 600

fun probeService(
    service: String,
    readServiceFiles: (String) -> List<String>,
    loadClass: (String) -> Unit,
): BootServiceProbe {
    // If the reader throws, the probe sees zero files and no impls, so it is not ok unless a
    // direct load succeeds.
    val serviceFiles = runCatching { readServiceFiles("META-INF/services/$service") }.getOrNull().orEmpty()
    // An implementation listed in several files, such as the base APK and a split, is kept once,
    // at its first position.
    val impls = serviceFiles
        .flatMap { content -> serviceFileImpls(content) }
        .distinct()
    // Only the thrown exception matters here. A missing class gives an entry like
    // "a.B:ClassNotFoundException".
    val loadFailures = impls.mapNotNull { impl ->
        runCatching { loadClass(impl) }
            .exceptionOrNull()
            ?.let { "$impl:${it.javaClass.simpleName}" }
    }
    return BootServiceProbe(
        service = service,
        serviceFiles = serviceFiles.size,
        impls = impls,
        loadFailures = loadFailures,
    )
}

/**
 * Follows the service-file format, where "#" starts a comment. For example, "a.B # x\n\n#y\nc.D"
 * yields [a.B, c.D].
 */
fun serviceFileImpls(content: String): List<String> =
    content.lineSequence()
        .map { it.substringBefore('#').trim() }
        .filter { it.isNotEmpty() }
        .toList()

fun probeMainDispatcher(
    readServiceFiles: (String) -> List<String>,
    loadClass: (String) -> Unit,
): BootServiceProbe {
    val base = probeService(MAIN_DISPATCHER_SERVICE, readServiceFiles, loadClass)
    // A successful direct load of the Android factory marks the probe ok even without service files.
    val directAndroidFactory = runCatching { loadClass(MAIN_DISPATCHER_FACTORY_ANDROID) }
    // A failed direct load is appended with a "(direct)" suffix. A successful one sets directOk,
    // which makes ok true even when the listed impls failed to load.
    return base.copy(
        loadFailures = base.loadFailures + listOfNotNull(
            directAndroidFactory.exceptionOrNull()?.let { "$MAIN_DISPATCHER_FACTORY_ANDROID:${it.javaClass.simpleName}(direct)" },
        ),
        directOk = directAndroidFactory.isSuccess,
    )
}

fun bootServiceDiagMessage(
    probes: List<BootServiceProbe>,
    classLoaderChain: List<String>,
    apk: ApkFacts,
    splits: List<ApkFacts>,
    splitNames: List<String>,
    tinkerCode: Int?,
): String =
    buildString {
        // Each probe renders as, for example, "MISSING <service> files=0 impls=[]; ". The fail=
        // part appears only when there are failures.
        probes.forEach { probe ->
            append(if (probe.ok) "ok " else "MISSING ")
            append(probe.service)
            append(" files=")
            append(probe.serviceFiles)
            append(" impls=")
            append(probe.impls)
            if (probe.loadFailures.isNotEmpty()) {
                append(" fail=")
                append(probe.loadFailures)
            }
            append("; ")
        }
        append("apk=").append(apk).append("; ")
        // splitMissing counts the split entries whose exists flag is false.
        append("splits=").append(splits).append(" names=").append(splitNames).append(" splitMissing=").append(splits.count { !it.exists })
        append("; ").append("tinkerCode=").append(tinkerCode).append("; ")
        // The chain runs child first, each loader followed by its parent. Because the whole string
        // is cut at the end, an oversized message loses this tail first.
        append("cl=").append(classLoaderChain.joinToString(" <- "))
    }.take(MAX_BOOT_DIAG_CHARS)
