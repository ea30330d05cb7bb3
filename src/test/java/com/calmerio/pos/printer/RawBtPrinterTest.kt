/*
 * Checks that RawBtPrinter.print starts an activity for one fixed package, with a rawbt: URI that
 * carries the bytes in Base64.
 */
package com.calmerio.pos.printer

import android.content.Intent
import android.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RawBtPrinterTest {

    @Test
    fun printStartsRawBtWithTheBytesInBase64() {
        val app = RuntimeEnvironment.getApplication()
        // -1 is the byte 0xFF, so a negative Kotlin byte must also survive the Base64 round trip.
        val data = byteArrayOf(0x1B, 0x40, 0x48, 0x69, 0x0A, -1)

        assertTrue(RawBtPrinter(app).print(data))

        val intent = shadowOf(app).nextStartedActivity
        assertEquals("rawbt", intent.scheme)
        assertEquals("ru.a402d.rawbtprinter", intent.`package`)
        // This flag is needed because the activity is started from the application context rather
        // than from an Activity.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        val b64 = intent.data!!.schemeSpecificPart.removePrefix("base64,")
        assertArrayEquals(data, Base64.decode(b64, Base64.DEFAULT))
    }
}
