/*
 * Encrypts and decrypts byte arrays with an AES key kept in the Android keystore under the given
 * alias. The lazy key is fetched on the first seal or open, and generated if absent, trying
 * StrongBox first on API 28 and later. seal emits a version byte, the 12-byte IV and the GCM
 * output. open checks that layout, rebuilds the GCM parameters from the stored IV and decrypts the
 * rest.
 */
package com.syrodex.app.core

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.syrodex.app.crypto.Codec
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStore
import java.security.NoSuchAlgorithmException
import java.security.ProviderException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.KeyGenerator
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * AES-256-GCM via AndroidKeyStore. La clé reste dans le Keystore ; l'API ne
 * retourne ni ne reçoit aucun octet de clé.
 */
class KeystoreWrapper(
    private val alias: String = ALIAS,
) : KeyWrapper {
    companion object {
        const val ALIAS = "syrodex-secure-v1"
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        /**
         * This is written as the first byte of every sealed blob, and open refuses any blob that
         * starts with another byte.
         */
        private const val VERSION: Byte = 1
    }

    // Clé chargée ou créée au premier usage.
    private val key: SecretKey by lazy { loadOrCreate() }

    private fun loadOrCreate(): SecretKey {
        // The AndroidKeyStore must be loaded with null before it can be queried; a secret key
        // already stored under the alias is reused as is.
        val store = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (store.getKey(alias, null) as? SecretKey)?.let { return it }

        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // StrongBox d'abord ; sans StrongBox, repli sur le Keystore ordinaire.
            try {
                generator.init(loadOrCreateSpec(strongBox = true))
                // A ProviderException from init or generateKey is swallowed, so the same generator
                // is set up again below without StrongBox.
                return generator.generateKey()
            } catch (_: ProviderException) {
            }
        }
        generator.init(loadOrCreateSpec(strongBox = false))
        return generator.generateKey()
    }

    /**
     * The spec allows only GCM with no padding and a 256-bit key, with no user authentication.
     * Randomized encryption stops callers from supplying their own encryption IV, which is why
     * seal reads the IV from the cipher.
     */
    private fun loadOrCreateSpec(strongBox: Boolean): KeyGenParameterSpec {
        val builder = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setRandomizedEncryptionRequired(true)
            .setUserAuthenticationRequired(false)
        // The API level is checked again because setIsStrongBoxBacked exists only from API 28.
        if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            builder.setIsStrongBoxBacked(true)
        }
        return builder.build()
    }

    override fun seal(plain: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // L'IV est généré par le Keystore, jamais fourni par l'appelant.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        val iv = cipher.iv
        // open slices exactly 12 IV bytes out of the blob, so any other IV size is refused here
        // rather than writing a blob that could not be read.
        if (iv.size != 12) throw IllegalArgumentException("IV Keystore inattendu")
        // doFinal appends the 16-byte tag, so the blob is 1 + 12 + plain.size + 16 bytes; a
        // 10-byte value gives a 39-byte blob.
        return Codec.concat(byteArrayOf(VERSION), iv, cipher.doFinal(plain))
    }

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    override fun open(blob: ByteArray): ByteArray {
        // Blobs shorter than 29 bytes (1 version + 12 IV + 16 tag) are refused; 29 is a sealed
        // empty value.
        if (blob.size < 1 + 12 + 16 || blob[0] != VERSION) throw IllegalArgumentException("blob illisible")
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The IV is read from blob bytes 1 to 12, and the tag length is 128 bits, matching the
        // layout that seal writes.
        cipher.init(
            Cipher.DECRYPT_MODE,
            key,
            GCMParameterSpec(128, blob, 1, 12),
        )
        // Everything from byte 13 onward, ciphertext and tag, is decrypted. A different key or
        // altered bytes make doFinal throw AEADBadTagException, which is a BadPaddingException.
        return cipher.doFinal(blob, 13, blob.size - 13)
    }
}
