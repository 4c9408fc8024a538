package com.yy.myuko.shared.domain.welfare.usecase

import com.yy.myuko.shared.domain.welfare.WelfareRepository
import com.yy.myuko.shared.domain.welfare.model.WelfarePageSnapshot
import com.yy.myuko.shared.domain.welfare.model.WelfarePageSnapshotPeek

/** The welfare page's stored parts, so the page can show them before the network answers. */
class GetWelfarePageSnapshotUseCase(private val repository: WelfareRepository) {
    suspend operator fun invoke(): WelfarePageSnapshot? = repository.getWelfarePageSnapshot()

    /** The prefetched snapshot, or null when none is in memory yet. */
    fun peek(): WelfarePageSnapshot? = (peekPrefetched() as? WelfarePageSnapshotPeek.Hit)?.snapshot

    fun peekPrefetched(): WelfarePageSnapshotPeek = repository.peekWelfarePageSnapshot()
}
