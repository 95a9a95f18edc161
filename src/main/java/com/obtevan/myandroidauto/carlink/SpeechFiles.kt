package com.obtevan.myandroidauto.carlink

import android.content.Context
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.io.File
import java.util.Collections
import java.util.Locale
import kotlin.io.deleteRecursively

/**
 * Cümleleri TTS ile önceden cache dizinindeki WAV dosyalarına sentezler.
 * En fazla [MAX_FILES] hazır dosya tutulur; en eskiler silinir.
 */
class SpeechFiles(context: Context) {

    private val tts: TextToSpeech
    @Volatile private var engineReady = false
    private val dir: File = File(context.cacheDir, "speech").apply {
        // Eski ses dosyalarını temizle (her başlatılışta temiz başla)
        deleteRecursively()
        mkdirs()
    }

    init {
        tts = TextToSpeech(context.applicationContext) { status ->
            engineReady = status == TextToSpeech.SUCCESS
            // The language is set only after a successful init, because the engine cannot take it
            // earlier.
            if (engineReady) speakerLanguage()
        }
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String?) {}
            @Deprecated("Deprecated in Java")
            override fun onError(id: String?) {
                id?.let { synchronized(this@SpeechFiles) { asked.remove(it) } }
            }
            override fun onDone(id: String?) {
                // Runs on a TTS thread once the file is fully written, so path() reports a key
                // only after its WAV is complete.
                id?.let { ready.add(it); trim() }
            }
        })
    }

    private fun speakerLanguage() {
        try { tts.language = Locale.UK } catch (_: Exception) {}
    }

    // Hazır olan anahtarlar

    private val ready = Collections.synchronizedSet(mutableSetOf<String>())

    // Sentezi istenmiş anahtarlar; dosya silinince anahtar yeniden hazırlanabilsin diye buradan da çıkarılır.

    private val asked = HashSet<String>()

    /** Dosya adında güvenli olmayan karakterleri '_' ile değiştirir. */
    private fun key(id: String) = id.replace(Regex("[^A-Za-z0-9_-]"), "_")

    /** Metni [id] anahtarıyla WAV dosyasına sentezlemeye koyar; motor hazır değilse, metin boşsa veya zaten istendiyse bir şey yapmaz. */
    @Synchronized
    fun prepare(id: String, text: String) {
        val k = key(id)
        // Blank text or a not-ready engine returns before the key is recorded, so a later call can
        // still queue it. Different ids can share a key, for example "a b" and "a.b" both give
        // "a_b".
        if (!engineReady || text.isBlank() || !asked.add(k)) return
        try {
            if (tts.synthesizeToFile(text, Bundle(), File(dir, "$k.wav"), k) != TextToSpeech.SUCCESS) asked.remove(k)
        } catch (_: Exception) { asked.remove(k) }
    }

    /** Hazırlandıysa WAV yolu, değilse null. */
    fun path(id: String): String? {
        val k = key(id)
        return if (k in ready) "$PATH/$k.wav" else null
    }

    /** Yalnızca dizinin doğrudan içindeki mevcut .wav dosyasını döndürür. */
    fun file(name: String): File? {
        val f = File(dir, name)
        // Rejects names that leave the directory: for "../x.wav" or "a/x.wav" the parent is not
        // dir.
        return if (f.parentFile == dir && f.exists() && name.endsWith(".wav")) f else null
    }

    private fun trim() {
        synchronized(ready) {
            while (ready.size > MAX_FILES) {
                // This is the oldest entry only because mutableSetOf builds a LinkedHashSet, whose
                // insertion order the synchronized wrapper keeps.
                val k = ready.first() // eklenme sırasıyla en eski
                ready.remove(k)
                // The lock order is ready, then this; prepare() never takes ready, so the two
                // cannot deadlock.
                synchronized(this) { asked.remove(k) }
                File(dir, "$k.wav").delete()
            }
        }
    }

    fun shutdown() {
        try { tts.shutdown() } catch (_: Exception) {}
    }

    private companion object {
        const val PATH = "/speech"
        const val MAX_FILES = 12
    }
}
