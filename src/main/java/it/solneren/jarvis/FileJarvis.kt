package it.solneren.jarvis

/** Un file di Jarvis in elenco. */
data class FileJarvis(val id: String, val nome: String, val dimensione: String, val mime: String)
