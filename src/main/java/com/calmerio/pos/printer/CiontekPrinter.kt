package com.calmerio.pos.printer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import com.ctk.sdk.PosApiHelper
import org.json.JSONArray

/**
 * Prints directly through Ciontek's PosApi SDK (com.ctk.sdk.PosApiHelper): it
 * draws text and QR codes and passes a logo bitmap (PrintBmp) to the built-in
 * printer.
 */
class CiontekPrinter(private val context: Context) {

    /** Human-readable error of the last init or print attempt; null after a successful print. */
    var lastError: String? = null
        private set

    /** True when the printer initialises, or the device identifies as a Ciontek. */
    fun available(): Boolean {
        val code = tryInit()
        // Only an init code of 0 counts as ready; any other code falls through to the
        // device-identity check.
        if (code == 0) return true
        // Fall back to device identity.
        val id = (Build.MANUFACTURER + " " + Build.BRAND + " " + Build.MODEL).lowercase()
        return id.contains("ciontek") || id.contains("ctk")
    }

    /**
     * Returns -1 when the SDK call throws, and records the reason in lastError.
     */
    private fun tryInit(): Int = try {
        PosApiHelper.getInstance().PrintInit(2, 24, 24, 0x33)
    } catch (t: Throwable) {
        lastError = t.message ?: t.javaClass.simpleName
        -1
    }

    /** Render [ops] to the built-in printer. Returns true on success. */
    fun printOps(ops: JSONArray): Boolean {
        try {
            val p = PosApiHelper.getInstance()
            // The init result is not checked here; it only appears in the PrintStart error
            // message.
            val initRet = p.PrintInit(2, 24, 24, 0x33)
            p.PrintSetFont(24, 24, 0x00)
            // A failing gray setting is ignored so printing still goes ahead.
            try { p.PrintSetGray(50) } catch (_: Throwable) {}

            for (i in 0 until ops.length()) {
                // Non-object entries and unknown "t" values are skipped silently.
                val op = ops.optJSONObject(i) ?: continue
                when (op.optString("t")) {
                    "logo" -> printLogo(p)
                    "text" -> {
                        p.PrintSetAlign(alignCode(op.optString("align", "left")))
                        try { p.PrintSetBold(if (op.optBoolean("bold", false)) 1 else 0) } catch (_: Throwable) {}
                        p.PrintStr(op.optString("s", ""))
                        // Bold is reset after every text op so it never carries into the next op.
                        try { p.PrintSetBold(0) } catch (_: Throwable) {}
                    }
                    "feed" -> repeat(op.optInt("n", 1)) { p.PrintStr("\n") }
                    "qr" -> {
                        p.PrintSetAlign(1)
                        p.PrintBarcode(op.optString("s", ""), 170, 170, "QR_CODE")
                        // Alignment goes back to left after the QR, so the following ops start
                        // left-aligned unless they set their own.
                        p.PrintSetAlign(0)
                    }
                }
            }
            // Trailing blank lines go into the print job before it is started.
            p.PrintStr("\n\n\n")
            val r = p.PrintStart()
            // Only a negative PrintStart result is a failure; lastError stays set until a later
            // print succeeds.
            if (r < 0) {
                lastError = "PrintStart=$r (init=$initRet); check paper/cover"
                return false
            }
            lastError = null
            return true
        } catch (t: Throwable) {
            lastError = t.message ?: t.javaClass.simpleName
            return false
        }
    }

    private fun printLogo(p: PosApiHelper) {
        // A missing or undecodable logo asset skips the logo without failing the receipt.
        val bmp = loadLogo() ?: return
        p.PrintSetAlign(1)          // center
        p.PrintBmp(bmp)
        p.PrintSetAlign(0)
    }

    private fun loadLogo(): Bitmap? = try {
        context.assets.open("receipt_logo.png").use { BitmapFactory.decodeStream(it) }
    } catch (_: Throwable) {
        null
    }

    private fun alignCode(a: String): Int = when (a.lowercase()) {
        "center", "centre" -> 1
        "right" -> 2
        else -> 0
    }
}
