/*
 * Defines the contract for sealing bytes into an opaque blob and for opening such a blob back into
 * the original bytes.
 */
package com.syrodex.app.core

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/**
 * Abstraction de l'emballage local des données. La production emploie
 * AndroidKeyStore (KeystoreWrapper), au format `[version][iv][ciphertext+tag]`.
 */
interface KeyWrapper {
    /**
     * Takes plain bytes and returns the sealed blob; unlike open, it declares no checked
     * exceptions.
     */
    fun seal(plain: ByteArray): ByteArray

    /**
     * These are listed so Java callers must handle the checked cipher exceptions that opening a
     * blob can raise.
     */
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    fun open(blob: ByteArray): ByteArray
}
