package com.yy.myuko.shared.data.notice.local;

import com.yy.myuko.shared.domain.notice.model.PopupNotice;
import com.yy.myuko.shared.domain.notice.model.PopupNoticeWatermark;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;
import kotlin.text.StringsKt;

public final class PopupNoticeSettingsKt {
    /**
     * Sorts ascending by notice time, so earlier notices come first; equal times fall back to the
     * id order below, which keeps the order stable.
     */
    static final Comparator<PopupNotice> localPopupNoticeTimeComparator = new Comparator<PopupNotice>() {
        @Override
        public int compare(PopupNotice a, PopupNotice b) {
            return PopupNoticeSettingsKt.comparePopupNotices(a, b);
        }
    };

    // Numeric ids compare by value, anything else falls back to string order.
    private static final int compareLocalNoticeIds(String left, String right) {
        Long leftLong;
        Long rightLong;
        leftLong = StringsKt.toLongOrNull(left);
        rightLong = StringsKt.toLongOrNull(right);
        // Both ids must parse as Long to compare numerically: "9" sorts before "10", while string
        // order would put "10" first. A pair like "9" and "a" uses plain string order.
        return leftLong != null && rightLong != null ? ComparisonsKt.compareValues(leftLong, rightLong) : left.compareTo(right);
    }

    /**
     * Same time-then-id order as comparePopupNotices, applied to a watermark's notice time and
     * notice id.
     */
    static final int compareWatermarks(PopupNoticeWatermark watermark, PopupNoticeWatermark other) {
        Integer byTime;
        byTime = ComparisonsKt.compareValues(watermark.getNoticeTime(), other.getNoticeTime());
        return byTime != null && byTime != 0 ? byTime.intValue() : compareLocalNoticeIds(watermark.getNoticeId(), other.getNoticeId());
    }

    private static final int comparePopupNotices(PopupNotice notice, PopupNotice other) {
        Integer byTime;
        byTime = ComparisonsKt.compareValues(notice.getNoticeTime(), other.getNoticeTime());
        return byTime != null && byTime != 0 ? byTime.intValue() : compareLocalNoticeIds(notice.getId(), other.getId());
    }
}
