/*
 * Builds an ordered, de-duplicated list of guesses at the package name of the app hosting the
 * current process, and turns each guess into a content provider authority. Guesses come from
 * several sources in a fixed order: reflection into a VirtualCore class, the layout of the app's
 * own directory paths, the ActivityThread system context, process names, /proc/self/cmdline, and
 * finally the context's own package names. Each source is wrapped so that a failure is logged and
 * adds nothing. Normalization trims names, cuts any ":suffix" process part, drops blanks and keeps
 * the first occurrence of duplicates, so earlier sources rank first.
 */
package com.yy.myuko.feature.honeypot.host.internal

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Process
import co.touchlab.kermit.Logger
import com.yy.myuko.core.platform.logger
import java.io.File

/**
 * Keeps candidate order; for example a candidate "a.b" becomes "a.b.honeypot.remote".
 */
fun defaultHoneypotHostProviderAuthorities(context: Context): List<String> =
    resolveHoneypotHostPackageNameCandidates(context)
        .map { packageName -> "$packageName.$HONEYPOT_HOST_AUTHORITY_SUFFIX" }

fun resolveHoneypotHostPackageNameCandidates(context: Context): List<String> =
    buildList {
        // Each single-name source sits in runCatching, so an exception is logged at debug level
        // and becomes null instead of stopping the later sources.
        add(
            runCatching {
                resolveVirtualHostPackageName(context)
            }.onFailure { error ->
                honeypotHostPackageLogger.d(error) { "host package resolve failed, source=VirtualCore" }
            }.getOrNull().also { packageName ->
                honeypotHostPackageLogger.d { "host package candidate, source=VirtualCore packageName=${packageName.orEmpty()}" }
            },
        )
        add(
            runCatching {
                resolveVirtualContainerHostPackageName(context)
            }.onFailure { error ->
                honeypotHostPackageLogger.d(error) { "host package resolve failed, source=virtual path" }
            }.getOrNull().also { packageName ->
                honeypotHostPackageLogger.d { "host package candidate, source=virtual path packageName=${packageName.orEmpty()}" }
            },
        )
        add(
            runCatching {
                resolveSystemRunningProcessPackageName()
            }.onFailure { error ->
                honeypotHostPackageLogger.d(error) { "host package resolve failed, source=running process" }
            }.getOrNull().also { packageName ->
                honeypotHostPackageLogger.d { "host package candidate, source=running process packageName=${packageName.orEmpty()}" }
            },
        )
        // List sources fall back to an empty list on failure, so they add no entries.
        addAll(
            runCatching {
                resolveSystemPackageNamesForCurrentUid()
            }.onFailure { error ->
                honeypotHostPackageLogger.d(error) { "host package resolve failed, source=system UID" }
            }.getOrDefault(emptyList()).also { packageNames ->
                honeypotHostPackageLogger.d { "host package candidate, source=system UID packageNames=${packageNames.joinToString()}" }
            },
        )
        add(
            runCatching {
                resolveApplicationProcessPackageName()
            }.onFailure { error ->
                honeypotHostPackageLogger.d(error) { "host package resolve failed, source=Application process" }
            }.getOrNull().also { packageName ->
                honeypotHostPackageLogger.d { "host package candidate, source=Application process packageName=${packageName.orEmpty()}" }
            },
        )
        addAll(
            runCatching {
                resolveActivityThreadPackageNames()
            }.onFailure { error ->
                honeypotHostPackageLogger.d(error) { "host package resolve failed, source=ActivityThread" }
            }.getOrDefault(emptyList()).also { packageNames ->
                honeypotHostPackageLogger.d { "host package candidate, source=ActivityThread packageNames=${packageNames.joinToString()}" }
            },
        )
        add(
            runCatching {
                resolveProcSelfPackageName()
            }.onFailure { error ->
                honeypotHostPackageLogger.d(error) { "host package resolve failed, source=proc cmdline" }
            }.getOrNull().also { packageName ->
                honeypotHostPackageLogger.d { "host package candidate, source=proc cmdline packageName=${packageName.orEmpty()}" }
            },
        )
        addAll(
            runCatching {
                resolvePackageNamesForCurrentUid(context)
            }.onFailure { error ->
                honeypotHostPackageLogger.d(error) { "host package resolve failed, source=package manager UID" }
            }.getOrDefault(emptyList()).also { packageNames ->
                honeypotHostPackageLogger.d { "host package candidate, source=package manager UID packageNames=${packageNames.joinToString()}" }
            },
        )
        // The context's own names come last; if the same name appeared earlier, distinct keeps
        // that earlier position.
        add(context.applicationContext?.packageName)
        add(context.packageName)
    }.let(::normalizedPackageNames)

/**
 * listOfNotNull drops a missing context loader, and distinct removes a loader that is reached by
 * more than one route.
 */
fun virtualCoreClassLoaders(context: Context): List<ClassLoader> =
    listOfNotNull(
        Thread.currentThread().contextClassLoader,
        context.classLoader,
        AndroidHoneypotEnvironmentDetector::class.java.classLoader,
        ClassLoader.getSystemClassLoader(),
    ).distinct()

/**
 * Nulls are dropped. The codeCacheDir and noBackupFilesDir calls are guarded so that a throwing
 * call only leaves that path out.
 */
fun virtualContainerPaths(context: Context): List<String> {
    val applicationInfo = context.applicationInfo
    return listOfNotNull(
        applicationInfo.sourceDir,
        applicationInfo.publicSourceDir,
        applicationInfo.dataDir,
        applicationInfo.nativeLibraryDir,
        context.filesDir?.absolutePath,
        context.cacheDir?.absolutePath,
        runCatching { context.codeCacheDir?.absolutePath }.getOrNull(),
        runCatching { context.noBackupFilesDir?.absolutePath }.getOrNull(),
    )
}

private fun resolveVirtualHostPackageName(context: Context): String? {
    // Tries each loader in turn. A loader that cannot load the class or call get() yields null, so
    // the search moves on to the next loader.
    return virtualCoreClassLoaders(context).firstNotNullOfOrNull { classLoader ->
        val virtualCore = runCatching {
            // initialize=false loads the class without running its static initializers.
            Class.forName("com.lody.virtual.client.core.VirtualCore", false, classLoader)
                .getMethod("get")
                .invoke(null)
        }.getOrNull() ?: return@firstNotNullOfOrNull null

        // All six lookups are evaluated eagerly, and the first non-blank result wins, with the
        // accessor methods ahead of the fields and the context.
        listOf(
            invokeStringMethod(virtualCore, "getHostPkg"),
            invokeStringMethod(virtualCore, "getHostPackageName"),
            invokeStringMethod(virtualCore, "hostPkg"),
            readStringField(virtualCore, "hostPkg"),
            readStringField(virtualCore, "mHostPkg"),
            resolveVirtualCoreContextPackageName(virtualCore),
        ).firstOrNull { !it.isNullOrBlank() }
    }
}

private fun resolveVirtualContainerHostPackageName(context: Context): String? =
    virtualContainerPaths(context).firstNotNullOfOrNull(String::toHostPackageNameFromVirtualPath)

private fun resolveVirtualCoreContextPackageName(virtualCore: Any): String? {
    val virtualContext = runCatching {
        // as? gives null when getContext returns something that is not a Context.
        virtualCore.javaClass.getMethod("getContext").invoke(virtualCore) as? Context
    }.getOrNull() ?: return null

    return listOf(
        virtualContext.applicationContext?.packageName,
        virtualContext.packageName,
    ).firstOrNull { !it.isNullOrBlank() }
}

// Takes the host package from container paths like /data/user/<id>/<pkg>/virtual.
fun String.toHostPackageNameFromVirtualPath(): String? {
    // Backslashes become slashes and empty segments are removed, so a leading or doubled slash
    // does not shift indices. For example, "/data/user/0/com.host/virtual/x" gives [data, user, 0,
    // com.host, virtual, x].
    val segments = this
        .trim()
        .replace('\\', '/')
        .split('/')
        .filter { it.isNotBlank() }
    // Only the first "virtual" segment counts; in the example above it is at index 4, giving
    // "com.host".
    val virtualIndex = segments.indexOf("virtual")
    if (virtualIndex < 0) return null

    return when {
        segments.size > 4 && segments[0] == "data" && segments[1] == "user" && virtualIndex == 4 ->
            segments[3]
        // For example, "/data/data/com.host/virtual" puts "virtual" at index 3 and returns
        // segments[2].
        segments.size > 3 && segments[0] == "data" && segments[1] == "data" && virtualIndex == 3 ->
            segments[2]
        segments.size > 4 && segments[0] == "mnt" && segments[1] == "user" && virtualIndex == 4 ->
            segments[3]
        else -> null
    }?.takeIf { it.isNotBlank() && it != "virtual" }
}

@SuppressLint("PrivateApi")
private fun resolveActivityThreadPackageNames(): List<String> = runCatching {
    val activityThreadClass = Class.forName("android.app.ActivityThread")
    listOf(
        getStaticStringMethodValue(activityThreadClass, "currentPackageName"),
        toPackageNameFromProcessName(getStaticStringMethodValue(activityThreadClass, "currentProcessName")),
    )
}.getOrElse { emptyList() }.let(::normalizedPackageNames)

/**
 * The static getProcessName is looked up reflectively; where it does not exist, the lookup throws
 * and the result is null.
 */
private fun resolveApplicationProcessPackageName(): String? = runCatching {
    (Application::class.java.getMethod("getProcessName").invoke(null) as? String)
}.getOrNull().let(::toPackageNameFromProcessName)

private fun resolveProcSelfPackageName(): String? = runCatching {
    File("/proc/self/cmdline")
        .readText()
        .substringBefore('\u0000')
}.getOrNull().let(::toPackageNameFromProcessName)

/**
 * Queries the system context's package manager rather than the app's. A UID shared by several
 * packages returns all of them, and a null array becomes empty.
 */
private fun resolveSystemPackageNamesForCurrentUid(): List<String> = runCatching {
    val systemContext = resolveActivityThreadSystemContext()
    systemContext?.packageManager
        ?.getPackagesForUid(Process.myUid())
        ?.toList()
        .orEmpty()
}.getOrElse { emptyList() }

@SuppressLint("PrivateApi")
private fun resolveActivityThreadSystemContext(): Context? = runCatching {
    val activityThreadClass = Class.forName("android.app.ActivityThread")
    // currentActivityThread is static; getSystemContext is then called on the returned instance.
    // Any failure yields null.
    val activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null)
    activityThreadClass.getMethod("getSystemContext").invoke(activityThread) as? Context
}.getOrNull()

/**
 * getPackagesForUid can return null, which becomes an empty list.
 */
private fun resolvePackageNamesForCurrentUid(context: Context): List<String> = runCatching {
    context.packageManager
        .getPackagesForUid(Process.myUid())
        ?.toList()
        .orEmpty()
}.getOrElse { emptyList() }

/**
 * Returns null when there is no system context or when this pid is not among the running
 * processes.
 */
private fun resolveSystemRunningProcessPackageName(): String? {
    val systemContext = resolveActivityThreadSystemContext() ?: return null
    val activityManager = systemContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
    return activityManager
        ?.runningAppProcesses
        ?.firstOrNull { process -> process.pid == Process.myPid() }
        ?.processName
        .let(::toPackageNameFromProcessName)
}

/**
 * Uses the same trimming and ":" cutting as single sources; distinct keeps first occurrences, so
 * source priority survives.
 */
private fun normalizedPackageNames(candidates: List<String?>): List<String> = candidates
    .mapNotNull(::toPackageNameFromProcessName)
    .distinct()

/**
 * " com.app:svc " gives "com.app", while ":svc" becomes empty and then null, so such entries are
 * dropped.
 */
private fun toPackageNameFromProcessName(processName: String?): String? = processName
    ?.trim()
    ?.takeIf(String::isNotEmpty)
    ?.substringBefore(':')
    ?.takeIf(String::isNotEmpty)

private fun getStaticStringMethodValue(
    targetClass: Class<*>,
    methodName: String,
): String? = runCatching {
    // getMethod only finds public methods; a non-String result becomes null.
    targetClass.getMethod(methodName).invoke(null) as? String
}.getOrNull()

private fun invokeStringMethod(
    target: Any,
    methodName: String,
): String? = runCatching {
    target.javaClass.getMethod(methodName).invoke(target) as? String
}.getOrNull()?.takeIf(String::isNotBlank)

private fun readStringField(
    target: Any,
    fieldName: String,
): String? = runCatching {
    // getDeclaredField looks only at the exact runtime class, not its superclasses; isAccessible
    // allows reading private fields.
    val field = target.javaClass.getDeclaredField(fieldName)
    field.isAccessible = true
    field.get(target) as? String
}.getOrNull()?.takeIf(String::isNotBlank)

/**
 * Created on first use, so the logger is only built when a candidate is resolved.
 */
private val honeypotHostPackageLogger: Logger by lazy { logger("HostPkg") }

private const val HONEYPOT_HOST_AUTHORITY_SUFFIX = "honeypot.remote"
