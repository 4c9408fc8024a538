package com.yy.myuko.shared.presentation.screen.calendar.theme;

import androidx.compose.runtime.CompositionLocalKt;
import androidx.compose.runtime.ProvidableCompositionLocal;
import androidx.compose.ui.graphics.ColorKt;

import kotlin.jvm.functions.Function0;

public final class CalendarChannelBadgePaletteKt {

    /**
     * Single shared instance that every read gets when no palette is provided.
     */
    private static final CalendarChannelBadgePalette DefaultCalendarChannelBadgePalette = new CalendarChannelBadgePalette(ColorKt.Color(4294200905L), ColorKt.Color(4294420273L), ColorKt.Color(4289420760L), ColorKt.Color(4280334499L), null);

    /**
     * A static local: changing the provided palette recomposes the whole provided subtree instead
     * of tracking individual readers.
     */
    private static final ProvidableCompositionLocal<CalendarChannelBadgePalette> LocalCalendarChannelBadgePalette = CompositionLocalKt.staticCompositionLocalOf(new Function0<CalendarChannelBadgePalette>() {
        @Override
        public final CalendarChannelBadgePalette invoke() {
            return CalendarChannelBadgePaletteKt.LocalCalendarChannelBadgePalette$lambda$0();
        }
    });

    private static final CalendarChannelBadgePalette LocalCalendarChannelBadgePalette$lambda$0() {
        return DefaultCalendarChannelBadgePalette;
    }

    public static final ProvidableCompositionLocal<CalendarChannelBadgePalette> getLocalCalendarChannelBadgePalette() {
        return LocalCalendarChannelBadgePalette;
    }
}
