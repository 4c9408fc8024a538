package com.yy.myuko.shared.presentation.screen.main.home.model;

import androidx.compose.runtime.Immutable;

@Immutable
public final class VideoModuleDisplayFieldsUiModel {
    private final boolean title;
    private final boolean episode;
    private final boolean badge;
    private final boolean rank;

    public VideoModuleDisplayFieldsUiModel(boolean title, boolean episode, boolean badge, boolean rank) {
        this.title = title;
        this.episode = episode;
        this.badge = badge;
        this.rank = rank;
    }

    public final boolean getBadge() {
        return this.badge;
    }

    public final boolean getEpisode() {
        return this.episode;
    }

    public final boolean getRank() {
        return this.rank;
    }

    public final boolean getTitle() {
        return this.title;
    }

    /**
     * Compares all four flags. A new field must be added both here and in hashCode, or equal
     * models could hash differently.
     */
    @Override
    public boolean equals(Object other) {
        if (this ==other) {
            return true;
        }
        if (!(other instanceof VideoModuleDisplayFieldsUiModel)) {
            return false;
        }
        VideoModuleDisplayFieldsUiModel videoModuleDisplayFieldsUiModel = (VideoModuleDisplayFieldsUiModel) other;
        if (this.title != videoModuleDisplayFieldsUiModel.title) {
            return false;
        }
        if (this.episode != videoModuleDisplayFieldsUiModel.episode) {
            return false;
        }
        if (this.badge != videoModuleDisplayFieldsUiModel.badge) {
            return false;
        }
        if (this.rank != videoModuleDisplayFieldsUiModel.rank) {
            return false;
        }
        return true;
    }

    /**
     * Standard 31-multiplier combination over the same four flags, in field order, so it stays
     * consistent with equals.
     */
    @Override
    public int hashCode() {
        return (((((Boolean.hashCode(this.title) * 31) + Boolean.hashCode(this.episode)) * 31) + Boolean.hashCode(this.badge)) * 31) + Boolean.hashCode(this.rank);
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder("VideoModuleDisplayFieldsUiModel(title=");
        stringBuilder.append(this.title);
        stringBuilder.append(", episode=");
        stringBuilder.append(this.episode);
        stringBuilder.append(", badge=");
        stringBuilder.append(this.badge);
        stringBuilder.append(", rank=");
        stringBuilder.append(this.rank);
        stringBuilder.append(")");
        return stringBuilder.toString();
    }
}
