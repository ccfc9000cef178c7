// Stand-in for coil's Android side (coil for Android is not served here; coil for the JVM has no
// android.net.Uri support): AsyncImage reads an android.net.Uri model through the ContentResolver.
package coil3.android

import android.content.Context
import android.net.Uri
import coil3.ImageLoader
import coil3.decode.DataSource
import coil3.decode.ImageSource
import coil3.fetch.FetchResult
import coil3.fetch.Fetcher
import coil3.fetch.SourceFetchResult
import coil3.request.Options
import okio.FileSystem
import okio.buffer
import okio.source

class AndroidUriFetcher(private val context: Context, private val uri: Uri) : Fetcher {
    override suspend fun fetch(): FetchResult = SourceFetchResult(
        ImageSource(context.contentResolver.openInputStream(uri)!!.source().buffer(), FileSystem.SYSTEM),
        context.contentResolver.getType(uri), DataSource.DISK)

    class Factory(private val context: Context) : Fetcher.Factory<Uri> {
        override fun create(data: Uri, options: Options, imageLoader: ImageLoader): Fetcher = AndroidUriFetcher(context, data)
    }
}
