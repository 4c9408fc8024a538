/*
 * Downloads a hot-plug file into a task directory beside its target, checks its md5, moves it to
 * the target path and reports the steps as a cold Flow of DownloadEvent. The list-based
 * downloadToPath drives the whole path: it cleans the URLs, clears leftover progress files,
 * prepares the task directory, runs the engine in Download or Fetch mode, then calls
 * verifyAndDeliver for the terminal event. The task directory is deleted in the finally block
 * unless resume is on and no verify result was reached, so it can be reused later. awaitTerminal
 * lets callers collect the flow and keep just its last Success or Failure.
 */
package com.yy.myuko.business.hotplug.core

import com.yy.myuko.business.hotplug.error.ErrorCode
import com.yy.myuko.business.hotplug.event.DownloadEvent
import com.yy.myuko.business.hotplug.model.DownloadMode
import com.yy.myuko.business.hotplug.util.hotplugDownloadResume
import com.yy.myuko.business.hotplug.util.md5
import com.yy.myuko.core.io.SystemPath
import com.yy.myuko.core.io.createDirectories
import com.yy.myuko.core.io.delete
import com.yy.myuko.core.io.deleteRecursively
import com.yy.myuko.core.io.exists
import com.yy.myuko.core.io.moveTo
import com.yy.myuko.core.io.resolve
import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.zhuquedownload.GarlenexClient
import com.yy.myuko.feature.zhuquedownload.GarlenexDownloadRequest
import com.yy.myuko.feature.zhuquedownload.GarlenexException
import com.yy.myuko.feature.zhuquedownload.GarlenexFetchRequest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.io.files.Path

/**
 * Created on first access, so the logger is only built when something in this file logs.
 */
private val logger by lazy { logger("Hotplug.Download") }

/**
 * 旧下载逻辑在 savePath 同级目录留下的朱雀进度文件名。
 */
val GARLENEX_PROGRESS_FILE_NAMES = listOf(".progress.json", ".raw_progress.json")

/**
 * 收集整个 Flow，返回其中最后一个 Success 或 Failure 事件。
 */
suspend fun Flow<DownloadEvent>.awaitTerminal(): DownloadEvent {
    // Stays null until a Success or Failure arrives; Started and Progress events are collected but
    // ignored.
    var terminal: DownloadEvent? = null
    collect { event ->
        if (event is DownloadEvent.Success || event is DownloadEvent.Failure) {
            // Overwritten on each terminal event, so if a flow emitted several, the last one is
            // returned.
            terminal = event
        }
    }
    // Throws IllegalStateException when the flow completes with no terminal event.
    return checkNotNull(terminal) { "downloadToPath 在没有产出终态事件就关闭了" }
}

/**
 * 清理 [savePath] 同级目录下旧下载逻辑残留的进度文件。
 *
 * 找不到父目录或文件不存在时跳过；删除失败会被忽略，不影响主流程。
 */
private fun clearLegacyProgress(savePath: String) {
    // A bare file name has no parent, so nothing is cleared; for /data/a.zip the files checked are
    // /data/.progress.json and /data/.raw_progress.json.
    val parent = Path(savePath).parent ?: return

    GARLENEX_PROGRESS_FILE_NAMES.forEach { progressFileName ->
        val progressFile = SystemPath(parent.resolve(progressFileName))
        if (!progressFile.exists()) {
            return@forEach
        }
        logger.w { "清掉老位置残留的下载进度：$progressFile" }
        runCatching {
            progressFile.delete()
        }
    }
}

/**
 * 用朱雀引擎下载 [url] 到 [savePath]，校验 md5 后返回 Flow。
 */
fun downloadToPath(
    url: String,
    savePath: String,
    md5: String,
    downloadMode: DownloadMode,
    fileSize: Long = 0L,
): Flow<DownloadEvent> {
    // Wraps the single url in a list and uses createGarlenexClient; resume keeps its default.
    return downloadToPath(
        urls = listOf(url),
        savePath = savePath,
        md5 = md5,
        downloadMode = downloadMode,
        fileSize = fileSize,
        clientFactory = ::createGarlenexClient,
    )
}

/**
 * Derives the per-download working directory: /data/plugins/a.zip gives /data/plugins/.task_a.zip,
 * and a bare a.zip gives ./.task_a.zip.
 */
fun hotplugTaskDirOf(savePath: String): Path {
    val savePathObj = Path(savePath)
    return (savePathObj.parent ?: Path(".")).resolve(".task_${savePathObj.name}")
}

/**
 * Checks the downloaded file against the expected md5 and, on a match, moves it to savePath;
 * fileSize is only logged here.
 */
private fun verifyAndDeliver(
    filePath: String,
    fileSize: Long,
    expectedMd5: String,
    savePath: String,
): DownloadEvent {
    val downloadedFile = SystemPath(Path(filePath))
    logger.d { "下载完成：savePath=$savePath, filePath=$filePath, fileSize=$fileSize" }

    val actualMd5 = md5(downloadedFile)
    // The expected value is trimmed and compared ignoring case, so " ABC123 " matches a computed
    // "abc123".
    if (!actualMd5.equals(expectedMd5.trim(), ignoreCase = true)) {
        logger.w { "下载文件校验失败：期望值：$expectedMd5, 实际值：$actualMd5，文件已删除" }
        // 校验失败时删除已下载的文件，删除失败会被忽略。
        runCatching {
            downloadedFile.delete()
        }
        return DownloadEvent.Failure(
            ErrorCode.DownloadError,
            "下载文件校验失败，期望值：$expectedMd5, 实际值：$actualMd5",
        )
    }

    logger.d { "下载文件校验成功" }
    val targetFile = SystemPath(Path(savePath))
    // When the engine already wrote to savePath no move is needed; otherwise an existing file at
    // savePath is deleted first so the move can take its place.
    if (downloadedFile != targetFile) {
        if (targetFile.exists()) {
            targetFile.delete()
        }
        downloadedFile.moveTo(targetFile)
    }
    return DownloadEvent.Success(savePath)
}

/**
 * Emits Started, then either a Failure for no usable URL, or a zero Progress, a full Progress and
 * the verify result; engine and other errors become a Failure with DownloadException.
 */
@OptIn(ExperimentalHotplugDownloadMode::class)
fun downloadToPath(
    urls: List<String>,
    savePath: String,
    md5: String,
    downloadMode: DownloadMode,
    fileSize: Long = 0L,
    clientFactory: () -> GarlenexClient,
    resume: Boolean = hotplugDownloadResume,
): Flow<DownloadEvent> = flow {
    // Controls whether finally deletes the task directory: true from the start when resume is off,
    // and set true once a verify result exists, so an unfinished resumable download keeps its
    // partial data.
    var retriable = !resume
    // Blank entries are dropped and the rest trimmed: [" u1 ", "", "u2"] becomes [u1, u2].
    val cdns = urls.map { it.trim() }.filter { it.isNotEmpty() }
    logger.d { "开始下载文件：urls=${cdns.joinToString()}, savePath=$savePath, downloadMode=$downloadMode, fileSize=$fileSize, resume=$resume" }
    val taskDir = SystemPath(hotplugTaskDirOf(savePath))
    // For /data/plugins/a.zip the engine writes to /data/plugins/.task_a.zip/a.zip.
    val outputFileStr = taskDir.resolve(Path(savePath).name).toString()

    try {

        emit(DownloadEvent.Started)

        if (cdns.isEmpty()) {
            logger.w { "下载地址为空：savePath=$savePath" }
            emit(
                DownloadEvent.Failure(
                    errorCode = ErrorCode.DownloadError,
                    message = "下载地址为空",
                )
            )
            // The finally block still runs after this return.
            return@flow
        }

        emit(
            DownloadEvent.Progress(
                progress = 0f,
                downloadedBytes = 0L,
                totalBytes = 0L,
                speedBytesPerSecond = 0L,
            )
        )

        // 清理历史遗留的老进度文件，删除失败不影响后续下载。
        clearLegacyProgress(savePath)

        // Without resume, leftovers from an earlier attempt are removed so the engine starts from
        // an empty directory.
        if (!resume) {
            runCatching {
                taskDir.deleteRecursively()
            }
        }
        // TODO: 开启 resume 时，获取 md5 来判断是否是同一个文件，不是的话需要删除 taskDir 重新下载
        taskDir.createDirectories()

        val client: GarlenexClient = clientFactory()

        when (downloadMode) {
            DownloadMode.Download -> {
                // All cleaned URLs go to the engine with 8 threads; outputDir is empty because
                // saveFileName already holds the full path.
                val result = client.download(
                    GarlenexDownloadRequest(
                        cdnUrls = cdns,
                        saveFileName = outputFileStr,
                        outputDir = "",
                        fileSize = fileSize,
                        threadCount = 8,
                        resume = resume,
                    )
                )
                emit(
                    DownloadEvent.Progress(
                        progress = 1f,
                        downloadedBytes = result.fileSize,
                        totalBytes = result.fileSize,
                        speedBytesPerSecond = 0L,
                    )
                )
                // The full Progress reports the engine's size, not the requested fileSize. If
                // verify or the move throws, the generic catch reports it and retriable keeps its
                // earlier value.
                val event = verifyAndDeliver(result.outputFile, result.fileSize, md5, savePath)
                // 已得出最终结果，之后清理任务工作目录
                retriable = true
                emit(event)
            }

            DownloadMode.Fetch -> {
                // Fetch uses only the first cleaned URL and asks the engine to delete an existing
                // output file.
                val result = client.fetch(
                    GarlenexFetchRequest(
                        url = cdns.first(),
                        saveFileName = outputFileStr,
                        outputDir = "",
                        resume = resume,
                        delIfExist = true,
                    )
                )
                emit(
                    DownloadEvent.Progress(
                        progress = 1f,
                        downloadedBytes = result.fileSize,
                        totalBytes = result.fileSize,
                        speedBytesPerSecond = 0L,
                    )
                )
                val event = verifyAndDeliver(result.outputFile, result.fileSize, md5, savePath)
                // 已得出最终结果，之后清理任务工作目录
                retriable = true
                emit(event)
            }
        }
    } catch (exception: GarlenexException) {
        logger.w {
            "下载失败：urls=${cdns.joinToString()}, savePath=$savePath, message=${exception.message}"
        }
        emit(
            DownloadEvent.Failure(
                errorCode = ErrorCode.DownloadException,
                message = exception.message ?: "下载异常",
            )
        )
    } catch (throwable: Throwable) {
        // Cancellation is rethrown so the collecting coroutine stops; finally still runs and keeps
        // the task directory when resume is on.
        if (throwable is CancellationException) {
            throw throwable
        }
        logger.w {
            "下载抛出异常：urls=${cdns.joinToString()}, savePath=$savePath, exception=${throwable::class.simpleName}, message=${throwable.message}"
        }
        emit(
            DownloadEvent.Failure(
                errorCode = ErrorCode.DownloadException,
                message = throwable.message ?: "下载异常",
            )
        )
    } finally {
        // Cleanup errors are swallowed so they never throw out of the flow after the terminal
        // event.
        if (retriable) {
            runCatching {
                taskDir.deleteRecursively()
            }
        } else {
            logger.i { "下载未完成，保留任务工作目录供续传：$taskDir" }
        }
    }
}
