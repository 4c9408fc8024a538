/*
 * Builds the feedback source label for the film detail page from an optional title, episode and
 * playback line, dropping each part that is missing or blank.
 */
package com.yy.myuko.shared.presentation.screen.episode;

import com.yy.myuko.shared.presentation.screen.feedback.FeedbackSourceKt;

import kotlin.text.StringsKt;

public final class EpisodeFeedbackSourceKt {
    public static final String buildFilmDetailFeedbackSource(String filmTitle, String episodeLabel, Integer episodeNumber, String lineName) {
        // 优先使用非空白的集名，否则由正数集号拼出
        String episode;
        if (episodeLabel != null && !StringsKt.isBlank(episodeLabel)) {
            episode = episodeLabel;
        } else if (episodeNumber != null && episodeNumber.intValue() > 0) {
            episode = "\u7b2c" + episodeNumber.intValue() + "\u96c6";
        } else {
            episode = null;
        }
        String title;
        if (filmTitle != null && !StringsKt.isBlank(filmTitle)) {
            title = "\u300a" + filmTitle + "\u300b";
        } else {
            title = null;
        }
        String line;
        if (lineName != null && !StringsKt.isBlank(lineName)) {
            line = "\u7ebf\u8def\uff1a" + lineName;
        } else {
            line = null;
        }
        // Absent parts are passed as null next to a fixed page label; how nulls are joined is
        // decided by buildFeedbackSource.
        return FeedbackSourceKt.buildFeedbackSource("\u5f71\u7247\u8be6\u60c5\u9875", title, episode, line);
    }
}
