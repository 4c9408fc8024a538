/*
 * Decides from one locally stored memo whether the splash ad may be skipped for the current
 * membership tier. Each query builds a key from the active membership and the catalog version,
 * then reads the memo from the splash repository. It accepts the memo only if the key, the age and
 * the clock all agree. Within this class, onServerAnswer and onNoAnswer are the only writers, and
 * each rewrites or clears that single memo. The clock and the maximum age are injected functions,
 * called again on every check.
 */
package com.yy.myuko.shared.domain.splash.usecase

import com.yy.myuko.shared.domain.membership.MembershipRepository
import com.yy.myuko.shared.domain.membership.model.CurrentMembership
import com.yy.myuko.shared.domain.splash.SplashRepository
import com.yy.myuko.shared.domain.splash.model.SplashAdFreeMemo

/**
 * 开屏免广判定用例:按当前会员等级与档位目录版本匹配本地备忘,备忘只由服务器答复写入。
 *
 * 会员无效、已过期或档位目录缺失时视为无匹配备忘;备忘超过最大陈旧时长或时钟回拨(差值为负)亦不匹配。
 */
class SplashAdExemptionUseCase(
    private val splashRepository: SplashRepository,
    private val membershipRepository: MembershipRepository,
    private val maxAgeMs: () -> Long = { SplashMemoDebugMaxAge.currentMs },
    private val nowEpochMs: () -> Long = { splashNowEpochMs() },
) {
    /** 整档出清键:等级标识 + 档位目录版本(任一缺失 / 不等即整档判陈旧)。 */
    data class Key(val levelId: String, val catalogConfigVersion: Long)

    private fun currentKey(): Key? {
        /**
         * Any membership state other than Active yields no key, and both writers treat that as a
         * reason to clear the memo.
         */
        val membership = membershipRepository.currentMembership.value as? CurrentMembership.Active ?: return null
        val expire = membership.expireTime
        /**
         * A null expiry means there is no end date; an expiry equal to now already counts as
         * expired.
         */
        if (expire != null && expire.toEpochMilliseconds() <= nowEpochMs()) return null
        val catalog = membershipRepository.catalog.value ?: return null
        return Key(membership.level.levelId, catalog.configVersion)
    }

    /** 当前有效等级下、且未过陈旧时长的备忘;否则无。 */
    private fun matchingMemo(): SplashAdFreeMemo? {
        val key = currentKey() ?: return null
        val memo = splashRepository.readSplashAdFreeMemo() ?: return null
        // Example: recorded at 1,000 and now 500 gives an age of -500, which is rejected as a
        // clock rollback; now 1,000 gives an age of 0, which passes the lower bound.
        val age = nowEpochMs() - memo.recordedAtEpochMs
        val fresh = memo.levelId == key.levelId && memo.catalogConfigVersion == key.catalogConfigVersion &&
            age >= 0 && age <= maxAgeMs()
        return if (fresh) memo else null
    }

    /** 匹配的备忘是否记为"无答复"。 */
    fun lastAttemptGotNoAnswer(): Boolean = matchingMemo()?.noAnswer == true

    /**
     * 记录服务器本次无答复:无有效键或匹配备忘已是"无答复"时清除备忘并返回 false,
     * 否则写入"无答复"备忘并返回 true。
     */
    fun onNoAnswer(): Boolean {
        val key = currentKey()
        if (key == null) {
            splashRepository.clearSplashAdFreeMemo()
            return false
        }
        val memo = matchingMemo()
        // Repeated no-answers alternate between write, clear and write again, so the flag never
        // survives two misses in a row.
        if (memo != null && memo.noAnswer) {
            splashRepository.clearSplashAdFreeMemo()
            return false
        }
        splashRepository.writeSplashAdFreeMemo(
            SplashAdFreeMemo(
                levelId = key.levelId,
                catalogConfigVersion = key.catalogConfigVersion,
                recordedAtEpochMs = nowEpochMs(),
                noAnswer = true,
            ),
        )
        return true
    }

    /**
     * 记录服务器答复:答复为免广标签(忽略大小写)且有有效键时写入免广备忘并返回 true;
     * 其余一切清除备忘并返回 false。
     */
    fun onServerAnswer(answer: String?): Boolean {
        val key = currentKey()
        if (key == null) {
            splashRepository.clearSplashAdFreeMemo()
            return false
        }
        // String?.equals accepts null, so a missing answer falls through to clearing the memo.
        return if (answer.equals(VIP_AD_FREE, ignoreCase = true)) {
            splashRepository.writeSplashAdFreeMemo(
                SplashAdFreeMemo(
                    levelId = key.levelId,
                    catalogConfigVersion = key.catalogConfigVersion,
                    recordedAtEpochMs = nowEpochMs(),
                ),
            )
            true
        } else {
            splashRepository.clearSplashAdFreeMemo()
            false
        }
    }

    /** 匹配的备忘是服务器给出的免广答复(非"无答复")→ 真。 */
    fun serverSaidExempt(): Boolean {
        val memo = matchingMemo() ?: return false
        // A matching no-answer memo still matches, but it does not grant an exemption.
        return !memo.noAnswer
    }

    companion object {
        /** 开屏 HTTP 免广答复标签。 */
        private const val VIP_AD_FREE = "vipAdFree"
    }
}

/** 当前 epoch 毫秒（墙钟）。 */
internal fun splashNowEpochMs(): Long = kotlin.time.Clock.System.now().toEpochMilliseconds()
