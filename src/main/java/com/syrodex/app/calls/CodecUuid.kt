package com.syrodex.app.calls

import com.syrodex.app.crypto.Codec

/** UUID par défaut, fourni par le codec. */
internal class CodecUuid(
    private val codec: Codec,
) : () -> String {

    override fun invoke(): String {
        // Each invocation asks the codec again; no value is cached here.
        return codec.uuid()
    }
}
