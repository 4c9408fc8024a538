// Stand-in for androidx.core.graphics.Insets (androidx.core:core, Android only).
package androidx.core.graphics

/**
 * No equals, unlike androidx: insets with equal sides compare equal only when both are NONE.
 */
class Insets private constructor(@JvmField val left: Int, @JvmField val top: Int, @JvmField val right: Int, @JvmField val bottom: Int) {

    companion object {
        @JvmField val NONE = Insets(0, 0, 0, 0)

        @JvmStatic fun of(left: Int, top: Int, right: Int, bottom: Int) =
            if (left == 0 && top == 0 && right == 0 && bottom == 0) NONE else Insets(left, top, right, bottom)

        @JvmStatic fun toCompatInsets(insets: android.graphics.Insets) = of(insets.left, insets.top, insets.right, insets.bottom)

        @JvmStatic fun max(a: Insets, b: Insets) =
            of(maxOf(a.left, b.left), maxOf(a.top, b.top), maxOf(a.right, b.right), maxOf(a.bottom, b.bottom))

        @JvmStatic fun subtract(a: Insets, b: Insets) = of(a.left - b.left, a.top - b.top, a.right - b.right, a.bottom - b.bottom)
    }
}
