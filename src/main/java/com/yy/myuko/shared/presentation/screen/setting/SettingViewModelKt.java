package com.yy.myuko.shared.presentation.screen.setting;

import com.yy.myuko.core.io.FileSize;

public final class SettingViewModelKt {
    /**
     * Prefixes "已清理 " ("cleared") to the size text that FileSize formats from the byte count.
     */
    public static final String formatCacheClearedNote(long sizeBytes) {
        StringBuilder stringBuilder = new StringBuilder("已清理 ");
        stringBuilder.append(FileSize.toString_impl(FileSize.Companion.getBytes_YiFFVHo(sizeBytes)));
        return stringBuilder.toString();
    }
}
