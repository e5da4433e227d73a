/*
 * Reads and writes bitmaps under the app's filesDir by file name. Loading a missing file gives
 * null. Saving overwrites any file of that name, returns the result of compress and closes the
 * stream either way.
 */
package com.obdezo.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

/** Avatar images kept as PNG files in the app's internal storage, one file per name. */
object ImageManager {
    fun loadImage(context: Context, fileName: String): Bitmap? {
        val file = File(context.filesDir, fileName)
        return if (file.exists()) BitmapFactory.decodeFile(file.absolutePath) else null
    }

    fun saveImageToInternalStorage(context: Context, bitmap: Bitmap, fileName: String): Boolean =
        File(context.filesDir, fileName).outputStream().use {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
}
