/*
 * Immutable pixel placement made of the parent width and height plus the badge's top-left offset
 * inside it. All four ints are compared and hashed in the order width, height, badgeX, badgeY.
 */
package com.yy.myuko.shared.presentation.widget;

import androidx.compose.runtime.internal.StabilityInferred;

/**
 * 未读气泡在父容器宽高内的叠放坐标（像素）。
 *
 * @property width 叠放父容器宽。
 * @property height 叠放父容器高。
 * @property badgeX 气泡左上角 x 偏移。
 * @property badgeY 气泡左上角 y 偏移。
 */
@StabilityInferred(parameters = 1)
public final class UnreadBadgeOverlayPlacement {

	private final int width;
	private final int height;
	private final int badgeX;
	private final int badgeY;

	/**
	 * Arguments come in the order width, height, badgeX, badgeY. The offset is not clamped to the
	 * parent size, so a badge can lie partly outside it.
	 */
	public UnreadBadgeOverlayPlacement(int width, int height, int badgeX, int badgeY)
	{
		this.width = width;
		this.height = height;
		this.badgeX = badgeX;
		this.badgeY = badgeY;
	}

	public final int getBadgeX()
	{
		return this.badgeX;
	}

	public final int getBadgeY()
	{
		return this.badgeY;
	}

	public final int getHeight()
	{
		return this.height;
	}

	public final int getWidth()
	{
		return this.width;
	}


	@Override
	public boolean equals(Object other) {
		if (this == other) return true;
		if (!(other instanceof UnreadBadgeOverlayPlacement)) return false;

		UnreadBadgeOverlayPlacement that = (UnreadBadgeOverlayPlacement) other;

		if (width != that.width) return false;
		if (height != that.height) return false;
		if (badgeX != that.badgeX) return false;
		return badgeY == that.badgeY;
	}

	@Override
	public int hashCode() {
		// Trace for (100, 40, 80, 0): 100, then 3100+40=3140, then 97340+80=97420, then
		// 3020020+0=3020020.
		int result = width;
		result = 31 * result + height;
		result = 31 * result + badgeX;
		result = 31 * result + badgeY;
		return result;
	}

	@Override
	public String toString() {
		return "UnreadBadgeOverlayPlacement(width=" + width + ", height=" + height + ", badgeX=" + badgeX + ", badgeY=" + badgeY + ")";
	}
}
