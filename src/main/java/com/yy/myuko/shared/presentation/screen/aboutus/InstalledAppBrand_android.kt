/*
 * Reads the installed app's display label and icon through the application context's
 * PackageManager and puts them into an InstalledAppBrand. Each read is wrapped on its own, so a
 * failure is logged at debug level and leaves only that field null.
 */
package com.yy.myuko.shared.presentation.screen.aboutus

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import com.yy.myuko.core.platform.logger

import kotlin.ranges.coerceAtLeast

private val logger = logger("InstalledAppBrand")

fun loadInstalledAppBrand(context: Context): InstalledAppBrand {
    val appContext = context.applicationContext
    // A blank label counts as missing, so name is null both on failure and when the label is empty
    // or only whitespace.
    val name = runCatching {
        appContext.applicationInfo.loadLabel(appContext.packageManager).toString()
    }.onFailure {
        logger.d(it) { "读取安装包应用名称失败" }
    }.getOrNull()
        ?.takeIf { it.isNotBlank() }
    val logo = runCatching {
        toImageBitmap(appContext.packageManager.getApplicationIcon(appContext.applicationInfo))
    }.onFailure {
        logger.d(it) { "读取安装包应用图标失败" }
    }.getOrNull()

    return InstalledAppBrand(
        name = name,
        logo = logo,
    )
}

private fun toImageBitmap(drawable: Drawable): ImageBitmap =
    (drawable as? BitmapDrawable)?.bitmap?.asImageBitmap() ?: run {
        // Drawables that are not bitmaps are drawn onto a new bitmap at their intrinsic size. A
        // size such as -1, used by drawables with no intrinsic size, is raised to 1 because
        // createBitmap rejects zero or negative sizes.
        val width = drawable.intrinsicWidth.coerceAtLeast(1)
        val height = drawable.intrinsicHeight.coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, width, height)
        drawable.draw(canvas)
        bitmap.asImageBitmap()
    }
