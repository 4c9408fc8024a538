package com.yy.myuko.shared.presentation.screen.setting;

/**
 * Carries the new follow-system toggle state with the isActualDark flag. Both values have getters
 * and both take part in equality.
 */
@androidx.compose.runtime.internal.StabilityInferred(parameters = 1)
public final class DarkModeAction$SetFollowSystem {
    private final boolean checked;
    private final boolean isActualDark;

    public DarkModeAction$SetFollowSystem(boolean checked, boolean isActualDark) {
        this.checked = checked;
        this.isActualDark = isActualDark;
    }

    public final boolean getChecked() {
        return this.checked;
    }

    public final boolean isActualDark() {
        return this.isActualDark;
    }

    @Override
    public boolean equals(Object other) {
        if (this ==other) {
            return true;
        }
        if (!(other instanceof DarkModeAction$SetFollowSystem)) {
            return false;
        }
        DarkModeAction$SetFollowSystem darkModeAction$SetFollowSystem = (DarkModeAction$SetFollowSystem) other;
        // Equal only when both checked and isActualDark match. Any new field must also be added to
        // hashCode.
        if (this.checked != darkModeAction$SetFollowSystem.checked) {
            return false;
        }
        if (this.isActualDark != darkModeAction$SetFollowSystem.isActualDark) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return (Boolean.hashCode(this.checked) * 31) + Boolean.hashCode(this.isActualDark);
    }

    @Override
    public String toString() {
        // The text starts with the short name SetFollowSystem.
        StringBuilder stringBuilder = new StringBuilder("SetFollowSystem(checked=");
        stringBuilder.append(this.checked);
        stringBuilder.append(", isActualDark=");
        stringBuilder.append(this.isActualDark);
        stringBuilder.append(")");
        return stringBuilder.toString();
    }
}
