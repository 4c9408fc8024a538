/*
 * Immutable pair of dialog window flags, compared by both booleans. It can take only four distinct
 * values, and instances built from the same flags are equal and hash alike.
 */
package com.yy.myuko.shared.presentation.widget;

import androidx.compose.runtime.internal.StabilityInferred;

/**
 * 确认对话框的 DialogWindow 策略：`decorFitsSystemWindows` 决定 DecorView 是否适配系统窗口，
 * `hideSystemBarsInWindow` 决定对话框窗口内是否隐藏系统栏。
 */
@StabilityInferred(parameters = 1)
public final class ConfirmDialogWindowPolicy {

	private final boolean decorFitsSystemWindows;
	private final boolean hideSystemBarsInWindow;

	public ConfirmDialogWindowPolicy(boolean decorFitsSystemWindows, boolean hideSystemBarsInWindow)
	{
		this.decorFitsSystemWindows = decorFitsSystemWindows;
		this.hideSystemBarsInWindow = hideSystemBarsInWindow;
	}

	public final boolean getDecorFitsSystemWindows()
	{
		return this.decorFitsSystemWindows;
	}

	public final boolean getHideSystemBarsInWindow()
	{
		return this.hideSystemBarsInWindow;
	}


	@Override
	public boolean equals(Object other) {
		if (this == other) return true;
		if (!(other instanceof ConfirmDialogWindowPolicy)) return false;

		ConfirmDialogWindowPolicy that = (ConfirmDialogWindowPolicy) other;

		// Compares the decor flag first and the system-bar flag second, in the same order that
		// hashCode uses to fold them.
		if (decorFitsSystemWindows != that.decorFitsSystemWindows) return false;
		return hideSystemBarsInWindow == that.hideSystemBarsInWindow;
	}

	@Override
	public int hashCode() {
		// (true, true) hashes to 31*1231+1231=39392, and (false, false) hashes to
		// 31*1237+1237=39584, because Boolean.hashCode maps true to 1231 and false to 1237.
		int result = Boolean.hashCode(decorFitsSystemWindows);
		result = 31 * result + Boolean.hashCode(hideSystemBarsInWindow);
		return result;
	}

	@Override
	public String toString() {
		return "ConfirmDialogWindowPolicy(decorFitsSystemWindows=" + decorFitsSystemWindows
				+ ", hideSystemBarsInWindow=" + hideSystemBarsInWindow + ")";
	}
}
