package com.yy.myuko.shared.data.membership

import com.yy.myuko.shared.data.welfare.model.VipTierApiItem
import com.yy.myuko.shared.domain.welfare.model.VipTier

/** A tier in the form the membership snapshot stores it. */
internal fun VipTier.toPersisted(): VipTierApiItem = VipTierApiItem(levelId, levelCode, name, expireTime, isCurrent)
