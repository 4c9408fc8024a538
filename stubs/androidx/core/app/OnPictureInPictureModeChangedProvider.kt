// Stand-in for androidx.core.app.OnPictureInPictureModeChangedProvider (androidx.core:core, Android only).
package androidx.core.app

import androidx.core.util.Consumer

interface OnPictureInPictureModeChangedProvider {
    fun addOnPictureInPictureModeChangedListener(listener: Consumer<PictureInPictureModeChangedInfo>)
    fun removeOnPictureInPictureModeChangedListener(listener: Consumer<PictureInPictureModeChangedInfo>)
}
