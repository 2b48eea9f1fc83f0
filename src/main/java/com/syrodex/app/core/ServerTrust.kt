package com.syrodex.app.core

import java.net.URLConnection
import java.security.KeyStore
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.SSLSession
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Confiance TLS envers le serveur : l'autorité est le magasin de confiance
 * fourni, par défaut celui du système, et le nom d'hôte est vérifié par le
 * HostnameVerifier fourni, par défaut celui de la plateforme.
 */
class ServerTrust(
    private val system: () -> X509TrustManager,
    private val verifier: () -> HostnameVerifier,
) {
    /**
     * Built once per instance on first use. system() is called only then, so later results are not
     * seen.
     */
    private val factory: SSLSocketFactory by lazy {
        SSLContext.getInstance("TLS").apply {
            init(null, arrayOf<TrustManager>(trustManager), null)
        }.socketFactory
    }

    fun socketFactory(): SSLSocketFactory = factory

    /** The trust manager behind [socketFactory], for clients that take both (the WebSocket). */
    val trustManager: X509TrustManager by lazy { system() }

    /**
     * Applique le HostnameVerifier au nom demandé. Une session absente ou
     * toute exception est un refus.
     */
    fun verifyPeer(host: String, session: SSLSession?): Boolean {
        // Without a session there is nothing to check the name against, so the peer is refused.
        if (session == null) return false
        return try {
            verifier().verify(host, session)
        } catch (_: Exception) {
            false
        }
    }

    fun hostnameVerifier(): HostnameVerifier =
        HostnameVerifier { host, session -> verifyPeer(host, session) }

    /**
     * Une connexion HTTPS reçoit la même usine de sockets et la même
     * vérification de nom que les requêtes.
     */
    fun secure(conn: URLConnection) {
        // Connections that are not HTTPS are left untouched.
        if (conn is HttpsURLConnection) {
            conn.sslSocketFactory = socketFactory()
            conn.hostnameVerifier = hostnameVerifier()
        }
    }

    companion object {
        val DEFAULT: ServerTrust by lazy {
            ServerTrust(
                system = { platformTrust },
                verifier = { HttpsURLConnection.getDefaultHostnameVerifier() },
            )
        }

        /**
         * Shared by DEFAULT so the system trust store is loaded only once.
         */
        private val platformTrust: X509TrustManager by lazy { platformTrustManager() }

        /** Magasin de confiance système du terminal. */
        fun platformTrustManager(): X509TrustManager {
            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            // A null KeyStore makes the factory use the platform's default trusted roots.
            tmf.init(null as KeyStore?)
            // first() throws NoSuchElementException if the factory offers no X509TrustManager.
            return tmf.trustManagers.filterIsInstance<X509TrustManager>().first()
        }
    }
}
