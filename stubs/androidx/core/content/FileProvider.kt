// Stand-in for androidx.core.content.FileProvider (androidx.core is not served here). Files under the
// roots that the provider's android.support.FILE_PROVIDER_PATHS xml names (files-path, cache-path)
// get content://<authority>/<root name>/<relative path> Uris, which a ContentResolver opens and types.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import org.xmlpull.v1.XmlPullParser

open class FileProvider : ContentProvider() {
    companion object {
        private const val META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS"

        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val path = file.canonicalPath
            // Takes the first configured root, in xml order, that holds the file; androidx's
            // FileProvider picks the longest matching root instead.
            val (name, root) = roots(context, authority).entries
                .firstOrNull { path.startsWith(it.value.canonicalPath + File.separator) }
                ?.toPair() ?: throw IllegalArgumentException("Failed to find configured root that contains $path")
            return Uri.Builder().scheme("content").authority(authority).appendPath(name)
                .appendEncodedPath(Uri.encode(path.removePrefix(root.canonicalPath + File.separator), "/")).build()
        }

        private fun roots(context: Context, authority: String): Map<String, File> {
            val info = context.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?: throw IllegalArgumentException("Couldn't find meta-data for provider with authority $authority")
            val parser = context.resources.getXml(info.metaData.getInt(META_DATA_FILE_PROVIDER_PATHS))
            val roots = linkedMapOf<String, File>()
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                // Only files-path and cache-path count here; androidx also maps root-path and the
                // external-* tags, which this loop skips.
                val base = when (parser.name) {
                    "files-path" -> context.filesDir
                    "cache-path" -> context.cacheDir
                    else -> continue
                }
                val name = parser.getAttributeValue(null, "name")
                roots[name] = File(base, parser.getAttributeValue(null, "path") ?: ".")
            }
            return roots
        }
    }

    private fun fileFor(uri: Uri): File {
        val root = roots(context!!, uri.authority!!)[uri.pathSegments.first()]
            ?: throw IllegalArgumentException("Unable to find configured root for $uri")
        val file = File(root, uri.pathSegments.drop(1).joinToString(File.separator)).canonicalFile
        require(file.path.startsWith(root.canonicalPath + File.separator)) { "Resolved path jumped beyond configured root" }
        return file
    }

    override fun onCreate(): Boolean = true

    override fun getType(uri: Uri): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileFor(uri).extension.lowercase())
            ?: "application/octet-stream"

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.parseMode(mode))

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val file = fileFor(uri)
        // Always returns both columns and ignores projection; androidx returns only the columns
        // asked for.
        return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any>(file.name, file.length())) }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("No external inserts")
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException("No external updates")
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = if (fileFor(uri).delete()) 1 else 0
}
