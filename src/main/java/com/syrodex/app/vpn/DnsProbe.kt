package com.syrodex.app.vpn

import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.security.SecureRandom

/**
 * Sonde DNS de santé : question A de [hostname] (par défaut localhost)
 * envoyée en UDP direct à [server]. Pur pour la construction : l'id DNS est
 * passé en paramètre, les octets produits sont déterministes. L'IP est
 * validée par WgValidate avant ; aucune substitution de chaîne dans la question.
 */
object DnsProbe {

    const val HEALTH_HOSTNAME = "localhost"

    /**
     * true si un DNS de [server] répond dans [timeoutMs]. Une socket UDP par
     * appel, fermée quel que soit le point de sortie. Une réponse d'une autre
     * IP ou sans le bon id DNS est ignorée (la réception continue jusqu'à
     * l'échéance globale).
     */
    fun probe(server: String, hostname: String = HEALTH_HOSTNAME, timeoutMs: Int = 3000, port: Int = 53): Boolean {
        if (WgValidate.ipFamily(server) == 0) return false
        val id = random.nextInt(0x10000)
        val query = try {
            buildQuery(hostname, id)
        } catch (_: IllegalArgumentException) {
            return false
        }
        val deadline = System.nanoTime() + timeoutMs * 1_000_000L
        return try {
            DatagramSocket().use { socket ->
                val target = InetSocketAddress(InetAddress.getByName(server), port)
                socket.send(DatagramPacket(query, query.size, target))
                awaitAnswer(socket, target, id, query, deadline)
            }
        } catch (_: Exception) {
            false
        }
    }

    private fun awaitAnswer(
        socket: DatagramSocket,
        target: InetSocketAddress,
        id: Int,
        query: ByteArray,
        deadline: Long,
    ): Boolean {
        val buf = ByteArray(1500) // taille d'un MTU Ethernet
        while (true) {
            val remaining = ((deadline - System.nanoTime()) / 1_000_000L).toInt()
            if (remaining <= 0) return false
            socket.soTimeout = remaining
            val packet = DatagramPacket(buf, buf.size)
            try {
                socket.receive(packet)
            } catch (_: SocketTimeoutException) {
                return false
            }
            if (packet.address == target.address && packet.port == target.port &&
                isAnswerTo(packet.data, packet.length, id, query)
            ) return true
        }
    }

    /**
     * true si [packet] est une réponse à [query] posée sous [id] : même id,
     * flag QR, opcode 0, QDCOUNT = 1 et même section question (casse ASCII
     * près).
     */
    fun isAnswerTo(packet: ByteArray, length: Int, id: Int, query: ByteArray): Boolean {
        if (length < query.size || length < 12) return false
        if (((packet[0].toInt() and 0xff) shl 8 or (packet[1].toInt() and 0xff)) != id) return false
        val flags = packet[2].toInt() and 0xff
        if (flags and 0x80 == 0) return false          // bit QR : c'est une réponse
        if (flags and 0x78 != 0 /* opcode */) return false
        if (packet[4].toInt() != 0 || packet[5].toInt() != 1) return false // QDCOUNT = 1
        for (i in 12 until query.size) {
            val q = query[i].toInt() and 0xff
            val r = packet[i].toInt() and 0xff
            if (q != r && lower(q) != lower(r)) return false
        }
        return true
    }

    /** Cases ASCII seulement : les octets d'étiquette non lettres restent intacts. */
    private fun lower(c: Int): Int = if (c in 'A'.code..'Z'.code) c + 32 else c

    /**
     * Message DNS en classe IN QTYPE A, RD=1 :
     * `[id][0x0100][1 question][0 enrg]` + QNAME (étiquettes de l'hostname)
     * + QTYPE 0x0001 + QCLASS 0x0001.
     * Une étiquette hors 1..63 octets lève IllegalArgumentException.
     */
    fun buildQuery(hostname: String, id: Int): ByteArray {
        val out = ByteArrayOutputStream(64)
        out.write(id shr 8 and 0xff)
        out.write(id and 0xff)
        out.write(0x01) // drapeaux : RD=1
        out.write(0x00)
        out.write(0x00) // QDCOUNT = 1
        out.write(0x01)
        repeat(6) { out.write(0x00) } // ANCOUNT, NSCOUNT, ARCOUNT = 0
        for (label in hostname.trimEnd(*CharArray(0)).split(*CharArray(0))) {
            val bytes = label.toByteArray(Charsets.US_ASCII)
            require(bytes.size in 1..63) { "label DNS invalide" }
            out.write(bytes.size)
            out.write(bytes, 0, bytes.size)
        }
        out.write(0x00) // terminaison du nom
        out.write(0x00) // QTYPE = A
        out.write(0x01)
        out.write(0x00) // QCLASS = IN
        out.write(0x01)
        return out.toByteArray()
    }

    private val random = SecureRandom()   // entropie de l'id DNS
}
