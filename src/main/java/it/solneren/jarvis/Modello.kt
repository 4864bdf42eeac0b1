package it.solneren.jarvis

import org.json.JSONObject

// Valore testuale della chiave, null se assente, nullo o vuoto.
fun JSONObject.testo(chiave: String): String? =
    if (isNull(chiave)) null else optString(chiave).takeIf { it.isNotEmpty() }
