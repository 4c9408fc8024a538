// Stand-in for androidx.core.app.PictureInPictureModeChangedInfo (androidx.core:core, Android only).
package androidx.core.app

import android.content.res.Configuration

class PictureInPictureModeChangedInfo(val isInPictureInPictureMode: Boolean, val newConfig: Configuration? = null)
