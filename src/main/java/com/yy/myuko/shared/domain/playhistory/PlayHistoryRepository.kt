package com.yy.myuko.shared.domain.playhistory

import arrow.core.Either
import com.yy.myuko.shared.domain.playhistory.error.PlayHistoryError
import com.yy.myuko.shared.domain.playhistory.model.PlayHistory

/** 播放历史仓库：本机记录（按观看者）、云端分页与删除墓碑。 */
interface PlayHistoryRepository {
    /** 本机上该视频最近一条记录；没有时为 Right(null)。 */
    suspend fun getHistoryByVideo(videoId: String?): Either<PlayHistoryError, PlayHistory?>

    /** 最近拉到的云端页里该视频的记录（不发请求）。 */
    fun peekCachedCloudHistory(videoId: String?): PlayHistory?
}
