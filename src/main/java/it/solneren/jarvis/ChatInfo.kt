package it.solneren.jarvis

/** Una conversazione in elenco. */
data class ChatInfo(val id: String, val titolo: String, val aggiornata: String, val messaggi: Int)
