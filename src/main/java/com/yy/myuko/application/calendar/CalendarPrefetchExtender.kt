/*
 * Fetches today's calendar page once per running phase, after startup goes idle. doRunning takes
 * the startup background scope from Koin and launches named startup work on it. doStopping cancels
 * that job, and then cancels the scope only if this extender built it.
 */
package com.yy.myuko.application.calendar

import com.yy.myuko.application.startup.StartupDispatchers
import com.yy.myuko.application.startup.awaitStartupIdle
import com.yy.myuko.application.startup.launchStartupWork
import com.yy.myuko.application.startup.startupBackgroundScope
import com.yy.myuko.component.koin.KoinBootContext
import com.yy.myuko.component.koin.KoinLifecycleExtender
import com.yy.myuko.shared.domain.calendar.usecase.CalendarVideosUseCase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock

/** 追番日历预拉：启动 idle 之后在后台拉一次日历，日历页首开即有缓存；失败只记日志。 */
class CalendarPrefetchExtender : KoinLifecycleExtender {
    private var ownScope: CoroutineScope? = null
    private var job: Job? = null

    override fun doRunning(context: KoinBootContext) {
        val koin = context.koin
        // ownScope is set only if startupBackgroundScope invokes the lambda, so doStopping never
        // cancels a scope it did not create.
        val scope = koin.startupBackgroundScope { CoroutineScope(SupervisorJob() + StartupDispatchers.IO).also { ownScope = it } }
        job = launchStartupWork(scope, "CalendarPrefetch", StartupDispatchers.IO) {
            // The date is today in the system time zone, rendered by LocalDate.toString in ISO
            // yyyy-MM-dd form.
            awaitStartupIdle("CalendarPrefetch", koin)
            // The calendar opens on today, so today's page is the one fetched.
            koin.get<CalendarVideosUseCase>()(Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date.toString())
        }
    }

    /**
     * Cancelling the job alone is enough when the scope is shared; ownScope is null in that case.
     */
    override fun doStopping(context: KoinBootContext) {
        job?.cancel()
        job = null
        ownScope?.cancel()
        ownScope = null
    }
}
