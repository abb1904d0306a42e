package com.fenvirix.xiaodou.mobile.update

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns

import java.io.File
import java.io.FileNotFoundException

/**
 * Hands a downloaded APK from the app's external Downloads folder to the installer, read-only.
 */
class UpdateApkProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        if (mode != "r") throw SecurityException("read-only")
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        val file = fileFor(uri)
        return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
            addRow(arrayOf<Any>(file.name, file.length()))
        }
    }

    override fun getType(uri: Uri): String = APK_MIME_TYPE

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException()

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException()

    private fun fileFor(uri: Uri): File {
        val folder = context?.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.canonicalFile
            ?: throw FileNotFoundException("no downloads folder")
        val file = File(folder, uri.path.orEmpty()).canonicalFile
        if (file.parentFile != folder || !file.isFile) throw FileNotFoundException(uri.toString())
        return file
    }

    companion object {
        private const val APK_MIME_TYPE = "application/vnd.android.package-archive"

        fun uriFor(packageName: String, file: File): Uri = Uri.Builder()
            .scheme("content")
            .authority("$packageName.update")
            .appendPath(file.name)
            .build()
    }
}
