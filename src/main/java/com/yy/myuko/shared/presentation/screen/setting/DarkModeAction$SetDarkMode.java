package com.yy.myuko.shared.presentation.screen.setting;

/**
 * Carries the new dark-mode toggle state with the follow-system flag. Only checked has a getter,
 * but isFollowSystem also takes part in equality.
 */
@androidx.compose.runtime.internal.StabilityInferred(parameters = 1)
public final class DarkModeAction$SetDarkMode {
    private final boolean checked;
    private final boolean isFollowSystem;

    public DarkModeAction$SetDarkMode(boolean checked, boolean isFollowSystem) {
        this.checked = checked;
        this.isFollowSystem = isFollowSystem;
    }

    public final boolean getChecked() {
        return this.checked;
    }

    @Override
    public boolean equals(Object other) {
        if (this ==other) {
            return true;
        }
        if (!(other instanceof DarkModeAction$SetDarkMode)) {
            return false;
        }
        DarkModeAction$SetDarkMode darkModeAction$SetDarkMode = (DarkModeAction$SetDarkMode) other;
        // Both fields are compared, so two actions with the same checked value but a different
        // follow-system flag are distinct.
        if (this.checked != darkModeAction$SetDarkMode.checked) {
            return false;
        }
        if (this.isFollowSystem != darkModeAction$SetDarkMode.isFollowSystem) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return (Boolean.hashCode(this.checked) * 31) + Boolean.hashCode(this.isFollowSystem);
    }

    @Override
    public String toString() {
        // The text starts with the short name SetDarkMode, not the full class name.
        StringBuilder stringBuilder = new StringBuilder("SetDarkMode(checked=");
        stringBuilder.append(this.checked);
        stringBuilder.append(", isFollowSystem=");
        stringBuilder.append(this.isFollowSystem);
        stringBuilder.append(")");
        return stringBuilder.toString();
    }
}
