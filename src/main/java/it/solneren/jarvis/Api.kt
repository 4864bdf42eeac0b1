/*
 * Keeps the server address and a session cookie in SharedPreferences, and runs authenticated
 * OkHttp calls to that server as suspend functions. richiesta builds every request, esegui turns
 * the async callback into a resumption, and chiama adds body choice, JSON parsing, cookie renewal
 * and the mapping of error codes. The address should be set from normalizza before any call, and
 * collegato is true only once both address and cookie are stored. Attachments are downloaded into
 * one cache folder per key, reused while non-empty, and pruned by pulisci after thirty days.
 */
package it.solneren.jarvis

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.io.IOException
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Tutto quello che parla col computer: l'indirizzo, il permesso, le chiamate, i file. */
class Api(context: Context) {
    private val prefs = context.getSharedPreferences("jarvis", Context.MODE_PRIVATE)

    var indirizzo: String?
        get() = prefs.getString("indirizzo", null)
        set(v) = prefs.edit().putString("indirizzo", v).apply()

    private var permesso: String?
        get() = prefs.getString("permesso", null)
        set(v) = prefs.edit().putString("permesso", v).apply()

    /**
     * dimentica clears only permesso, so collegato turns false while the saved address is kept.
     */
    val collegato get() = indirizzo != null && permesso != null

    /**
     * The .invalid domain is reserved and never resolves, so a call made before an address is
     * saved cannot reach any host.
     */
    fun url(percorso: String) = (indirizzo ?: "https://jarvis-non-collegato.invalid") + percorso

    /** Ogni chiamata porta l'intestazione X-Jarvis e, se c'e', il permesso come cookie. */
    fun richiesta(percorso: String): Request.Builder {
        // The builder is returned unfinished so the caller chooses the method and body.
        val b = Request.Builder().url(url(percorso)).header("X-Jarvis", "1")
        val p = permesso
        if (p != null) b.header("Cookie", "jarvis_web=$p")
        return b
    }

    fun dimentica() { permesso = null }

    /** Dell'indirizzo scritto a mano tiene solo https, host e porta; null se non va bene. */
    fun normalizza(testo: String): String? {
        val t = testo.trim().trimEnd('/')
        if (t.isEmpty()) return null
        val con = if (t.startsWith("http", true)) t else "https://$t"
        val u = runCatching { URI(con) }.getOrNull() ?: return null
        // https e un nome col punto: niente indirizzi a caso
        if (u.scheme != "https" || u.host?.contains('.') != true) return null
        // URI.port is -1 when no port is written, so the default https port is left implicit.
        val porta = if (u.port > 0) ":${u.port}" else ""
        return "https://${u.host}$porta"
    }

    /** Esegue la richiesta senza bloccare; se la coroutine viene annullata, annulla anche la chiamata. */
    suspend fun esegui(req: Request): Response = suspendCancellableCoroutine { k ->
        val call = client.newCall(req)
        // Cancelling the OkHttp call makes it fail, and a resume on a continuation that is already
        // cancelled is ignored.
        k.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            // A connection that fails reaches the callers as ErroreApi.Rete.
            override fun onFailure(call: Call, e: IOException) { k.resumeWithException(ErroreApi.Rete) }
            // If the coroutine is cancelled just as the response arrives, the response is closed
            // so its connection is not held.
            override fun onResponse(call: Call, response: Response) { k.resume(response) { response.close() } }
        })
    }

    /** Una chiamata che risponde se tutto va. Il permesso che il computer rinnova si salva da solo. */
    suspend fun chiama(percorso: String, metodo: String = "GET", json: JSONObject? = null, corpo: ByteArray? = null, tipo: String? = null): Any? {
        val b = richiesta(percorso)
        // json wins over corpo. A body-less POST sends an empty body because OkHttp requires one
        // for POST, and any other method without a body is sent as GET.
        when {
            json != null -> b.method(metodo, json.toString().toRequestBody("application/json".toMediaType()))
            corpo != null -> b.method(metodo, corpo.toRequestBody((tipo ?: "application/octet-stream").toMediaType()))
            metodo == "POST" -> b.post(ByteArray(0).toRequestBody(null))
            else -> b.get()
        }
        val r = esegui(b.build())
        // Reading the body blocks, so it happens on the IO dispatcher rather than on OkHttp's
        // callback thread.
        return withContext(Dispatchers.IO) {
            r.use {
                val testo = it.body?.string().orEmpty()
                // Se il computer rinnova il permesso, lo salva.
                it.headers("Set-Cookie").firstOrNull { c -> c.startsWith("jarvis_web=") }?.let { set ->
                    permesso = set.substringAfter("jarvis_web=").substringBefore(";").ifEmpty { null }
                }
                // La risposta puo' essere una lista ([]) o un oggetto ({})
                val corpo = runCatching { if (testo.trimStart().startsWith("[")) JSONArray(testo) else JSONObject(testo) }.getOrNull()
                // The body is parsed first so the "errore" field can be used. Without it a 500
                // reads "Errore 500", while 401 and 423 have their own errors.
                if (!it.isSuccessful) {
                    if (it.code == 401) throw ErroreApi.NonCollegato
                    if (it.code == 423) throw ErroreApi.Bloccato
                    throw ErroreApi.Server((corpo as? JSONObject)?.optString("errore")?.ifEmpty { null } ?: "Errore ${it.code}")
                }
                corpo
            }
        }
    }

    // ── Allegati ─────────────────────────────────────────────────────────────────────────
    val cartellaFile = File(context.cacheDir, "file-jarvis").apply { mkdirs() }

    /** Le risposte possono arrivare lente: si aspetta fino a 35 minuti. */
    val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS).readTimeout(35, TimeUnit.MINUTES).writeTimeout(2, TimeUnit.MINUTES).build()

    /** Per gli eventi si aspetta al massimo 45 secondi. */
    val clientEventi = client.newBuilder().readTimeout(45, TimeUnit.SECONDS).build()

    /**
     * The slashes are replaced so the key and the name each stay one path level inside
     * cartellaFile, and the key folder is created as a side effect.
     */
    fun locale(chiave: String, nome: String) = File(File(cartellaFile, chiave.replace('/', '_')).apply { mkdirs() },
        nome.replace('/', '_'))

    /**
     * A zero-length file counts as absent, so the download is tried again.
     */
    fun giaScaricato(chiave: String, nome: String) = locale(chiave, nome).takeIf { it.exists() && it.length() > 0 }

    /** Il file, se c'e' gia'; altrimenti lo scarica. */
    suspend fun scarica(percorso: String, nome: String, chiave: String, progresso: (Float) -> Unit = {}): File =
        giaScaricato(chiave, nome) ?: esegui(richiesta(percorso).get().build()).let { r ->
            withContext(Dispatchers.IO) {
                r.use {
                    if (!it.isSuccessful) throw ErroreApi.Server("Errore ${it.code}")
                    val body = it.body ?: throw ErroreApi.Server("Errore ${it.code}")
                    // contentLength is -1 when the size is unknown, and then progresso is never
                    // called.
                    val totale = body.contentLength()
                    val file = locale(chiave, nome)
                    // Scritto a parte e rinominato solo a fine lettura: un download interrotto non
                    // lascia un file monco col nome che giaScaricato ritrova.
                    val parte = File(file.path + ".parte")
                    var letti = 0L
                    body.byteStream().use { input ->
                        parte.outputStream().use { output ->
                            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                            while (true) {
                                val n = input.read(buffer)
                                if (n < 0) break
                                output.write(buffer, 0, n)
                                letti += n
                                // 512 of 2048 bytes reports 0.25. The callback runs on the IO
                                // thread.
                                if (totale > 0) progresso(letti.toFloat() / totale)
                            }
                        }
                    }
                    parte.renameTo(file)
                    file
                }
            }
        }

    /** Il nome dell'allegato senza il prefisso esadecimale: "a1b2c3d4e5f6-report.pdf" dà "report.pdf". */
    fun nomeLeggibile(nomeMac: String) = Regex("^[0-9a-f]{12}-").replace(nomeMac, "")

    /** Chiede al computer di aprire l'allegato e lo scarica; il prefisso esadecimale non entra nel nome. */
    @Throws(ErroreApi.Server::class, JSONException::class)
    suspend fun mioFile(nomeMac: String): File {
        // Only exactly twelve lowercase hex digits and a dash are removed.
        val nome = nomeLeggibile(nomeMac)
        // The cache is keyed by the full nomeMac, so equal names with different prefixes do not
        // collide.
        giaScaricato(nomeMac, nome)?.let { return it }
        val r = chiama("/api/apri_allegato", "POST", JSONObject().put("f", nomeMac))
        // A reply without a non-empty id is reported as a missing file.
        val id = (r as? JSONObject)?.optString("id")?.takeIf { it.isNotEmpty() }
            ?: throw ErroreApi.Server("Il file non c'è più.")
        return scarica("/api/file/$id", nome, nomeMac)
    }

    /** Il telefono tiene quel che scarica, ma non per sempre: un mese dall'ultima modifica basta. */
    fun pulisci() {
        // 30 days is 2,592,000,000 ms, which is past Int's range, so the 30L keeps the arithmetic
        // in Long.
        val limite = System.currentTimeMillis() - 30L * 24 * 3600 * 1000
        // Each top-level entry is a key folder and is deleted with its contents; listFiles gives
        // null if the folder is gone, and then nothing happens.
        cartellaFile.listFiles()?.forEach { if (it.lastModified() < limite) it.deleteRecursively() }
    }
}
