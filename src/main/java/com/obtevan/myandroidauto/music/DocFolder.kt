/*
 * Stores one chosen SAF tree URI and its display title in private shared preferences and reads
 * them back, so tree and name stay null until save has run. list queries the child documents of a
 * tree or subfolder, keeps only folders and audio files, and returns entries whose uri is built
 * under the same tree grant. title strips an extension for display.
 */
package com.obtevan.myandroidauto.music

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract

/**
 * Kullanıcının seçtiği belge ağacını (SAF) saklar ve içindeki klasörleri ve ses dosyalarını listeler.
 * Ses dosyası: mime türü "audio/" ile başlayan veya uzantısı bilinen ses uzantılarından biri olan dosya.
 */
object DocFolder {

    data class Entry(
        val docId: String,
        val name: String,
        val isDir: Boolean,
        val uri: Uri,
    )

    private const val PREFS = "docfolder"
    private const val KEY_TREE = "tree"
    private const val KEY_NAME = "name"

    private val audioExtensions = setOf(
        "mp3", "m4a", "aac", "ogg", "oga", "opus", "wav", "flac", "wma", "mp4", "3gp",
    )

    fun tree(context: Context): Uri? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_TREE, null)
            ?.let(Uri::parse)

    fun name(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_NAME, null)

    /** Ağacı kalıcı okuma izniyle birlikte kaydeder. */
    fun save(context: Context, tree: Uri) {
        // Taken before anything is written, so if the URI carries no persistable grant this throws
        // and the preferences stay unchanged.
        context.contentResolver.takePersistableUriPermission(
            tree,
            Intent.FLAG_GRANT_READ_URI_PERMISSION,
        )
        // Keeps the text after the last '/' and then after the last ':', so "primary:Music/Rock"
        // gives "Rock". An id ending in ':' falls back to "Folder".
        val title = DocumentsContract.getTreeDocumentId(tree)
            .substringAfterLast('/')
            .substringAfterLast(':')
            .ifEmpty { "Folder" }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_TREE, tree.toString())
            .putString(KEY_NAME, title)
            .apply()
    }

    /** [docId] (null = kök) altındaki klasörleri ve ses dosyalarını listeler; önce klasörler, sonra ada göre. */
    fun list(context: Context, tree: Uri, docId: String?): List<Entry> {
        val parentId = docId ?: DocumentsContract.getTreeDocumentId(tree)
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parentId)
        val out = ArrayList<Entry>()
        context.contentResolver.query(
            children,
            arrayOf(
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE,
            ),
            null, null, null,
        )?.use { c ->
            while (c.moveToNext()) {
                // Rows without an id or display name are skipped. A null mime becomes empty, so
                // only the extension test can mark that row as audio.
                val id = c.getString(0) ?: continue
                val dn = c.getString(1) ?: continue
                val mime = c.getString(2) ?: ""
                val isDir = mime == DocumentsContract.Document.MIME_TYPE_DIR
                val isAudio = mime.startsWith("audio/") ||
                    dn.substringAfterLast('.', "").lowercase() in audioExtensions
                if (!isDir && !isAudio) continue
                out += Entry(id, dn, isDir, DocumentsContract.buildDocumentUriUsingTree(tree, id))
            }
        }
        // Sorting on !isDir puts folders (false) before files, then orders by lowercased name.
        return out.sortedWith(compareBy({ !it.isDir }, { it.name.lowercase() }))
    }

    /**
     * title("song.mp3") gives "song". A name like ".mp3", with nothing before the dot, is returned
     * unchanged.
     */
    fun title(name: String): String = name.substringBeforeLast('.').ifEmpty { name }
}
