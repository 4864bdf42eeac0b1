/*
 * Closed set of API failures, each carrying a fixed Italian message as Exception.message; Server
 * passes through whatever text it is given.
 */
package it.solneren.jarvis

/** Errori dell’API convertiti in messaggi semplici. */
sealed class ErroreApi(messaggio: String) : Exception(messaggio) {
    object Rete : ErroreApi("Server non raggiungibile: controlla la connessione.")
    object Bloccato : ErroreApi("Il tuo accesso a JARVIS è sospeso: chiedi all'amministratore.")
    object NonCollegato : ErroreApi("Dispositivo non collegato.")
    class Server(testo: String) : ErroreApi(testo)
}
