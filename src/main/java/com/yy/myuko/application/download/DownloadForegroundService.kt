/*
 * An Android foreground service that keeps downloads going in the background and publishes its
 * state through a process-wide StateFlow. The companion's start and stop send the service intents.
 * onCreate makes the channel, builds an ongoing low-priority notification and enters the
 * foreground as a data-sync service, setting isRunning only once that succeeds. onDestroy clears
 * the flag. If the system refuses the foreground start, the service stops itself and isRunning
 * stays false.
 */
package com.yy.myuko.application.download

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.yy.myuko.core.platform.logger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 下载进行中的前台服务：让下载在 App 退到后台后继续。由下载工作按需拉起 / 停止；
 * 进前台被系统拒绝时自停。
 */
class DownloadForegroundService : Service() {

    private val log = logger("DownloadForeground")

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Notification channels exist only from API 26; creating the same id again does not add a
        // second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "视频下载", NotificationManager.IMPORTANCE_LOW),
            )
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("正在下载")
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        // Both refusal exceptions are handled the same way: log, stopSelf, and return before
        // isRunning is set.
        try {
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } catch (e: IllegalStateException) {
            log.w { "下载前台服务进前台被系统拒绝，自停: $e" }
            stopSelf()
            return
        } catch (e: SecurityException) {
            log.w { "下载前台服务进前台被系统拒绝，自停: $e" }
            stopSelf()
            return
        }
        _isRunning.value = true
    }

    /**
     * START_NOT_STICKY: the system does not recreate the service by itself after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_NOT_STICKY

    override fun onDestroy() {
        _isRunning.value = false
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "video_download"
        private const val NOTIFICATION_ID = 42001

        private val _isRunning = MutableStateFlow(false)

        /** 前台服务当前是否在跑（onCreate 进前台成功后为真，onDestroy 后为假）。 */
        val isRunning: StateFlow<Boolean> = _isRunning

        fun start(context: Context) {
            val intent = Intent(context, DownloadForegroundService::class.java)
            // From API 26 a start from the background must use startForegroundService, which
            // obliges the service to call startForeground soon; onCreate does that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent)
            else context.startService(intent)
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, DownloadForegroundService::class.java))
        }
    }
}
