/*
 * Encodes the receipt bytes as Base64 inside an intent URI addressed to the RawBT app's package,
 * then launches that activity.
 */
package com.calmerio.pos.printer

import android.content.Context
import android.content.Intent
import android.util.Base64

/** Hands the ESC/POS bytes to the RawBT app through an intent URI. */
class RawBtPrinter(private val context: Context) : ReceiptPrinter {

    override val label = "RawBT"

    override fun print(data: ByteArray): Boolean {
        return try {
            // NO_WRAP keeps the Base64 on one line so no line break splits the URI.
            val b64 = Base64.encodeToString(data, Base64.NO_WRAP)
            val uri =
                "intent:base64,$b64#Intent;scheme=rawbt;package=ru.a402d.rawbtprinter;end;"
            val intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME)
            // Needed when the context is not an Activity, where startActivity otherwise throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            // True only means the intent was launched, not that RawBT printed.
            true
        } catch (_: Exception) {
            false
        }
    }
}
