// Stand-in for the device's "AndroidKeyStore" JCA provider, which does not exist under Robolectric:
// a KeyStore holding secret keys in memory by alias, and an AES KeyGenerator that takes a
// KeyGenParameterSpec (alias, size) and stores the key it makes under that alias. Like a device
// without StrongBox, a spec asking for StrongBox fails with a ProviderException.
package com.syrodex.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.ProviderException
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreStub : Provider(NAME, "1.0", "Stand-in AndroidKeyStore for tests") {
    init {
        put("KeyStore.$NAME", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    companion object {
        const val NAME = "AndroidKeyStore"

        /** Keys of this process, by alias. */
        private val keys = ConcurrentHashMap<String, SecretKey>()

        /**
         * Registers the provider. A provider left by another Robolectric sandbox (another class
         * loader) is replaced, so KeyGenParameterSpec is always this sandbox's class.
         */
        @Synchronized
        fun install() {
            if (Security.getProvider(NAME)?.javaClass == AndroidKeyStoreStub::class.java) return
            Security.removeProvider(NAME)
            Security.addProvider(AndroidKeyStoreStub())
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as? SecretKey ?: throw java.security.KeyStoreException("secret keys only")
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw java.security.KeyStoreException("wrapped keys are not supported")
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw java.security.KeyStoreException("certificates are not supported")
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            val s = params as? KeyGenParameterSpec
                ?: throw java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec required")
            if (s.isStrongBoxBacked) throw ProviderException("StrongBox unavailable")
            spec = s
            random?.let { this.random = it }
        }

        override fun engineInit(random: SecureRandom?) =
            throw UnsupportedOperationException("KeyGenParameterSpec required")

        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("KeyGenParameterSpec required")

        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: throw IllegalStateException("not initialized")
            val size = if (s.keySize > 0) s.keySize else 256
            // The key is a plain SecretKeySpec whose bytes getEncoded returns, and any Cipher mode
            // accepts it; a key from the real Android Keystore gives null from getEncoded and is
            // held to the purposes, block modes and paddings of its spec, which this generator
            // ignores beyond alias and size.
            val key = SecretKeySpec(ByteArray(size / 8).also(random::nextBytes), "AES")
            keys[s.keystoreAlias] = key
            return key
        }
    }
}
