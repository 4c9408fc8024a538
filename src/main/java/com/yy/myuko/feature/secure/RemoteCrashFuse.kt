package com.yy.myuko.feature.secure

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.util.Log

/**
 * Crash fuse for the `:remote` process. Deaths are detected from two sources:
 * a **pending** attempt that never returned, and, on API 30+, the platform's
 * process exit records. Once [RemoteCrashFusePolicy] reports the fuse as
 * tripped, starts are no longer admitted.
 *
 * Fuse state changes are logged to logcat with `event=secure_remote_fuse_*`
 * markers.
 *
 * Threading: all state changes run under one lock.
 */
object RemoteCrashFuse {
    private val lock = Any()
    private var store: RemoteCrashFuseStore? = null
    private var state: RemoteCrashFuseState? = null
    private var session = RemoteCrashFuseSession()
    private var loaded = false
    /** Attempts currently in flight across all callers. */
    private var inFlight = 0
    /** The skip note is logged only once per process. */
    private var skipLogged = false

    /** Persistent store factory. */
    @Volatile
    private var storeFactory: (Context) -> RemoteCrashFuseStore =
        { SharedPrefsRemoteCrashFuseStore(it) }

    /** Version code of the installed build. */
    @Volatile
    private var versionCodeOf: (Context) -> Long = { context ->
        @Suppress("DEPRECATION")
        context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
    }

    @Volatile
    private var wallNowMs: () -> Long = { System.currentTimeMillis() }

    /** Read at call time, not at load time. */
    @Volatile
    private var sdkInt: () -> Int = { Build.VERSION.SDK_INT }

    /** Reason codes that denote a remote death. */
    val DEATH_REASONS = setOf("disconnected", "binding_died", "dead_object")

    /** Historical process exit records of the own package, via `ActivityManager`. */
    @Volatile
    private var exitRecordsOf: (Context) -> List<ProcessExitRecord> = { context ->
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        am.getHistoricalProcessExitReasons(context.packageName, 0, 16).map { info ->
            ProcessExitRecord(
                reason = info.reason,
                description = info.description,
                timestamp = info.timestamp,
            )
        }
    }

    /**
     * The event trail. Default: `android.util.Log`, with failures ignored.
     */
    @Volatile
    var logcat: (String) -> Unit = { message ->
        runCatching { Log.i("SecureRemote", message) }
    }
        private set

    /** Forwards a trip to [SecureRemoteGiveUp.sink], if one is set. */
    @Volatile
    private var report: (Int, String) -> Unit = { deaths, reason ->
        SecureRemoteGiveUp.sink?.invoke(deaths, reason)
    }

    /**
     * Runs under lock. loaded is set before any step that can fail, so a failed load is never
     * retried in this process.
     */
    private fun ensureLoaded(context: Context) {
        if (loaded) return
        loaded = true
        // If the store or the version code cannot be obtained, store and state stay null. admit()
        // then always returns true, and the attempt hooks only track inFlight.
        val s = runCatching { storeFactory(context) }.getOrNull() ?: return
        val version = runCatching { versionCodeOf(context) }.getOrNull() ?: return
        var fresh = runCatching { s.load() }.getOrNull()
        // The simulated reset drops the stored state, so the cold start proceeds as if nothing had
        // been stored.
        if (SecureRemoteCrashSim.resetFuse && fresh != null) {
            logcat.invoke("event=secure_remote_fuse_reset deaths=${fresh.deaths} " +
                "version=${fresh.versionCode}")
            fresh = null
        }
        val now = wallNowMs()
        // No stored state counts as not pending.
        val hadPending = fresh?.pending == true
        // The exit scan runs before the pending verdict: a hit makes the verdict moot.
        val pending = if (hadPending) fresh else null
        val exit = exitScan(context, fresh, pending, now)
        val raced = exit?.crashed == true
        // An exit-record hit, or no pending attempt, yields COUNT without classifying the pending
        // attempt.
        val verdict = if (raced || pending == null) {
            PendingExitVerdict.COUNT
        } else {
            pendingVerdict(context, pending)
                ?: PendingExitVerdict.COUNT // no verdict: count the death
        }
        // This local shadows the loaded field, which is already true.
        val loaded = RemoteCrashFusePolicy.coldStart(fresh, version, now, verdict, exit)
        val coldStart = loaded.state
        if (loaded.counted) {
            // The session records the cold-start death, so the policy hooks that take the session
            // can see it was already counted.
            session = session.copy(deathCounted = true)
        }
        store = s
        // state holds the stored value, not coldStart, so persist() below writes coldStart only
        // when it differs from what was loaded.
        state = fresh
        // Only the first matching branch logs, so one cold start emits at most one of these
        // events.
        when {
            exit?.crashed == true && loaded.counted -> logcat.invoke(
                "event=secure_remote_fuse_exit_death deaths=${coldStart.deaths} version=$version",
            )
            exit != null && exit.crashed && fresh?.resultHold == true -> logcat.invoke(
                "event=secure_remote_fuse_exit_after_result deaths=${coldStart.deaths} version=$version",
            )
            pending != null && loaded.counted -> logcat.invoke(
                "event=secure_remote_fuse_pending_death deaths=${coldStart.deaths} version=$version",
            )
            pending != null -> logcat.invoke(
                "event=secure_remote_fuse_pending_ignored deaths=${coldStart.deaths} version=$version",
            )
        }
        persist(coldStart, armSafe = false)
        // Notify only on an actual crossing at cold start, not on a fuse that was already tripped.
        if (RemoteCrashFusePolicy.isTripped(coldStart) &&
            (fresh == null || !RemoteCrashFusePolicy.isTripped(fresh))
        ) {
            logcat.invoke(
                "event=secure_remote_fuse_tripped deaths=${coldStart.deaths} " +
                    "reason=pending version=$version",
            )
            // A throwing sink is swallowed, so loading still completes.
            runCatching { report(coldStart.deaths, "remote_crash_fuse:pending") }
        }
    }

    /** Scans the platform exit records (API 30+) for a death of the remote process
     * since the watermark of [state]. [pending] is the pending attempt, if any. */
    private fun exitScan(
        context: Context,
        state: RemoteCrashFuseState?,
        pending: RemoteCrashFuseState?,
        nowMs: Long,
    ): ExitScan? {
        // If the SDK level cannot be read it is taken as 0, which skips the scan.
        val sdk = runCatching { sdkInt() }.getOrNull() ?: 0
        if (sdk < Build.VERSION_CODES.R) return null
        val own = runCatching { context.packageName }.getOrNull()
        val records = runCatching { exitRecordsOf(context) }.getOrNull()
        val since = RemoteCrashFusePolicy.exitWatermark(state, nowMs)
        val scan = RemoteExitClassifier.scan(
            records = records,
            ownPackage = own,
            remoteProcessName = own?.let { "$it:remote" },
            sinceMs = since,
            nowMs = nowMs,
        )
        // Simulated kill-before-result: report the pending attempt as crashed.
        return if (SecureRemoteCrashSim.killBeforeResult && pending != null) {
            // Forced only when a pending attempt exists. Without one, the real scan result is
            // kept.
            scan.copy(crashed = true)
        } else {
            scan
        }
    }

    /** Classifies how the pending attempt ended. Exit records are read only on
     * API 30+ and outside the kill-before-result simulation. */
    private fun pendingVerdict(
        context: Context,
        pending: RemoteCrashFuseState,
    ): PendingExitVerdict? {
        val sim = SecureRemoteCrashSim.killBeforeResult
        val sdk = runCatching { sdkInt() }.getOrNull() ?: 0
        // Under the simulation or below API 30, the classifier gets null records and a null
        // package.
        val readRecords = !sim && sdk >= Build.VERSION_CODES.R
        val pendingAt = pending.pendingAtMs
        val own = if (readRecords) {
            runCatching { context.packageName }.getOrNull()
        } else {
            null
        }
        return RemoteExitClassifier.classify(
            sdkInt = sdk,
            records = if (readRecords) runCatching { exitRecordsOf(context) }.getOrNull() else null,
            ownPackage = own,
            remoteProcessName = own?.let { "$it:remote" },
            pendingAtMs = pendingAt,
            simulated = sim,
        )
    }

    /** Writes only on change; no-ops do not touch storage. */
    private fun persist(next: RemoteCrashFuseState, armSafe: Boolean) {
        // An equal state skips the save. state advances before the save and a failing save is
        // swallowed, so memory can run ahead of storage.
        if (next == state) return
        state = next
        runCatching { store?.save(next, armSafe) }
    }

    /**
     * Admission for one start. Returns `true` when a start may be executed.
     */
    fun admit(context: Context): Boolean {
        synchronized(lock) {
            ensureLoaded(context)
            // state is null only when loading failed, and ensureLoaded() does not retry.
            val cur = state ?: return true // no state loaded: admit
            val admission = RemoteCrashFusePolicy.admit(cur, wallNowMs())
            persist(admission.state, armSafe = false)
            if (admission.retry) {
                // A retry is logged on every admission that reports one. Only blocked starts are
                // limited to one log line.
                logcat.invoke("event=secure_remote_fuse_retry version=${admission.state.versionCode}")
            } else if (!admission.allow && !skipLogged) {
                // Log a blocked start only once.
                skipLogged = true
                logcat.invoke(
                    "event=secure_remote_fuse_skip deaths=${cur.deaths} " +
                        "version=${cur.versionCode}",
                )
            }
            return admission.allow
        }
    }

    fun onAttemptBegin() = synchronized(lock) {
        // This does not load state, so before the first admit() only inFlight changes.
        inFlight++
        state?.let { persist(RemoteCrashFusePolicy.onAttempt(it, session, wallNowMs()), armSafe = true) }
        // Unit makes the function return Unit instead of the value of the last expression.
        Unit
    }

    /** A start at `:remote` ended. [raced] is true when the attempt ended with a
     * remote death; [reason] labels that death in the trip event. */
    fun onAttemptEnd(raced: Boolean, reason: String) = synchronized(lock) {
        // coerceAtLeast(0) keeps an unmatched end from going negative. With two attempts in
        // flight, the first clean end leaves 1 and only the second runs onCleanEnd.
        inFlight = (inFlight - 1).coerceAtLeast(0)
        state?.let { cur ->
            if (raced) {
                // The returned session replaces the current one.
                val (next, claimed) = RemoteCrashFusePolicy.onRemoteDeath(cur, session, wallNowMs())
                session = claimed
                persist(next, armSafe = true)
                // Notify only on the crossing, not while the fuse stays tripped.
                if (next !== cur && RemoteCrashFusePolicy.isTripped(next) &&
                    !RemoteCrashFusePolicy.isTripped(cur)
                ) {
                    logcat.invoke(
                        "event=secure_remote_fuse_tripped deaths=${next.deaths} reason=$reason " +
                            "version=${next.versionCode}",
                    )
                    // A throwing sink is swallowed, and the state is already persisted.
                    runCatching { report(next.deaths, "remote_crash_fuse:$reason") }
                }
            } else if (inFlight == 0) {
                // The last clean end among the attempts in flight.
                persist(RemoteCrashFusePolicy.onCleanEnd(cur), armSafe = false)
            }
        }
        Unit
    }

    /** A complete result arrived. */
    fun onResult() {
        synchronized(lock) {
            val cur = state ?: return
            // Once a result was seen and the state is clean with resultHold set, repeated results
            // skip the policy call.
            if (session.resultSeen && !cur.pending && cur.deaths == 0 && cur.resultHold) return
            val (next, updated) = RemoteCrashFusePolicy.onResult(cur, session)
            session = updated
            persist(next, armSafe = false)
        }
    }
}
