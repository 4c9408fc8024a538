package com.yy.myuko.business.hotplug.mandatory

import androidx.datastore.core.DataStore
import com.yy.myuko.component.datastore.DataStoreFactory
import com.yy.myuko.component.datastore.jsonDataStoreSerializer
import kotlinx.coroutines.flow.first
import kotlinx.serialization.Serializable

/**
 * 强更记录：目标补丁版本、在哪个补丁版本下连续失败了几次、放行时刻。
 * 检查失败时据此判断是否仍有未完成的强更（离线封禁页）。
 */
@Serializable
data class MandatoryRecord(
    val target: String,
    val versionCode: String,
    val failures: Int = 0,
    val gaveUpAtMs: Long? = null,
)

interface MandatoryRecordStore {
    suspend fun read(): MandatoryRecord?

    suspend fun write(record: MandatoryRecord?)
}

@Serializable
private data class MandatoryRecordFile(val record: MandatoryRecord? = null)

class DataStoreMandatoryRecordStore private constructor(
    private val store: DataStore<MandatoryRecordFile>,
) : MandatoryRecordStore {
    override suspend fun read(): MandatoryRecord? = store.data.first().record

    override suspend fun write(record: MandatoryRecord?) {
        store.updateData { MandatoryRecordFile(record) }
    }

    companion object {
        fun of(factory: DataStoreFactory): DataStoreMandatoryRecordStore = DataStoreMandatoryRecordStore(
            factory.create(
                "hotplug_mandatory_record.json",
                jsonDataStoreSerializer(MandatoryRecordFile(), MandatoryRecordFile.serializer()),
            ),
        )
    }
}

/** 发送失败待重发的强更上报。 */
interface MandatoryReportOutbox {
    suspend fun all(): List<PendingMandatoryReport>

    suspend fun add(report: PendingMandatoryReport)

    /** Removes the report with [traceId]. */
    suspend fun remove(traceId: String?)
}

@Serializable
private data class MandatoryOutboxFile(val reports: List<PendingMandatoryReport> = emptyList())

class DataStoreMandatoryReportOutbox private constructor(
    private val store: DataStore<MandatoryOutboxFile>,
) : MandatoryReportOutbox {
    override suspend fun all(): List<PendingMandatoryReport> = store.data.first().reports

    override suspend fun add(report: PendingMandatoryReport) {
        // The oldest reports give way once the outbox is full.
        store.updateData { MandatoryOutboxFile((it.reports + report).takeLast(MAX_REPORTS)) }
    }

    override suspend fun remove(traceId: String?) {
        store.updateData { file -> MandatoryOutboxFile(file.reports.filterNot { it.traceId == traceId }) }
    }

    companion object {
        private const val MAX_REPORTS = 20

        fun of(factory: DataStoreFactory): DataStoreMandatoryReportOutbox = DataStoreMandatoryReportOutbox(
            factory.create(
                "hotplug_mandatory_outbox.json",
                jsonDataStoreSerializer(MandatoryOutboxFile(), MandatoryOutboxFile.serializer()),
            ),
        )
    }
}
