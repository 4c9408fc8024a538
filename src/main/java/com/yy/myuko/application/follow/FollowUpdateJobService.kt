/*
 * Runs the follow-update check as a periodic job that needs the network. schedule registers the
 * job with a six-hour period, and cancel removes it by the same id. Each run launches the check on
 * the service's own Default scope. It posts a notification through FollowUpdateNotifier when
 * updates come back, logs the count or the failure class, and then reports the job finished
 * without asking for a reschedule.
 */
package com.yy.myuko.application.follow

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.domain.follow.FollowUpdateChecker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/**
 * Follow 更新的周期任务：联网时由系统定期拉起，检查一次，有更新则通知。
 * 登录后由 [FollowUpdateExtender] [schedule]，登出时 [cancel]。
 */
class FollowUpdateJobService : JobService(), KoinComponent {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onStartJob(params: JobParameters): Boolean {
        scope.launch {
            runCatching {
                val updates = get<FollowUpdateChecker>().check()
                if (updates.isNotEmpty()) FollowUpdateNotifier.notify(applicationContext, updates)
                Log.i { "event=follow_job updates=${updates.size}" }
            }.onFailure { t -> Log.i { "event=follow_job_failed err=${t::class.simpleName}" } }
            jobFinished(params, false)
        }
        // true means the work continues asynchronously, so jobFinished must follow; it is reached
        // after both success and failure.
        return true
    }

    /**
     * true asks the system to reschedule a run it stops early; the coroutine itself is cancelled
     * only in onDestroy.
     */
    override fun onStopJob(params: JobParameters): Boolean = true

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val JOB_ID = 42010
        /**
         * 6 × 60 × 60 × 1000 = 21,600,000 ms, i.e. six hours.
         */
        private const val PERIOD_MS = 6 * 60 * 60 * 1000L
        private val Log = logger("Follow")

        /** 排一个联网时的周期任务；返回是否排上。 */
        fun schedule(context: Context): Boolean {
            val scheduler = context.getSystemService(JobScheduler::class.java) ?: return false
            val job = JobInfo.Builder(JOB_ID, ComponentName(context, FollowUpdateJobService::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(PERIOD_MS)
                .build()
            return scheduler.schedule(job) == JobScheduler.RESULT_SUCCESS
        }

        fun cancel(context: Context) {
            context.getSystemService(JobScheduler::class.java)?.cancel(JOB_ID)
        }
    }
}
