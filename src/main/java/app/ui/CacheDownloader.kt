/*
 * Returns the CarSession's browse result for a playlist when kind is 0; otherwise it walks that
 * folder in dropboxStore and fetches every file that is absent or empty locally. Each file is
 * streamed from a temporary link into a sibling ".part" file and renamed onto its real path only
 * after the copy finishes, so a half-written download never passes the size check on a later run.
 */
package app.ui

import app.carlink.media.CarSession
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

internal class CacheDownloader(
    private val store: CarSession,
    private val playlist: String,
    private val kind: Int) : Function0<Any?> {

    override fun invoke(): Any? {
        return downloadMissing()
    }

    // Kind 0 browses the playlist; any other kind downloads the folder's missing files and returns how many were saved.
    private fun downloadMissing(): Any? {
        if (kind == 0) {
            return store.browse(playlist)
        } else {
            val dropbox = store.dropboxStore
            var count = 0
            val entries = dropbox.listFolder(playlist)
            for (entry in entries) {
                if (entry.isDir) continue
                val local = dropbox.getLocalFile(entry.path)
                // A zero-length file counts as missing. Because non-empty files are skipped,
                // repeated runs fetch only what is still outstanding.
                if (local.exists() && local.length() > 0L) continue
                val dest = dropbox.getLocalFile(entry.path)
                dest.parentFile?.mkdirs()
                val part = File("${dest.path}.part")
                val url = URL(dropbox.getTemporaryLink(entry.path))
                val connection = url.openConnection() as HttpURLConnection
                connection.connectTimeout = 10000
                connection.readTimeout = 60000
                try {
                    // A status outside 200..299 throws, which leaves both the loop and the method,
                    // so no count is returned for that run.
                    if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode}")
                    connection.inputStream.use { input ->
                        part.outputStream().use { output -> input.copyTo(output) }
                    }
                } finally {
                    connection.disconnect()
                }
                // Only a successful rename adds to the count. If the rename fails, the temporary
                // file is removed.
                if (part.renameTo(dest)) {
                    count++
                } else {
                    part.delete()
                }
            }
            return count
        }
    }
}
