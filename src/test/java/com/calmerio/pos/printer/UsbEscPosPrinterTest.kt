/*
 * Tests UsbEscPosPrinter.print against a printer-class USB device with one bulk OUT endpoint,
 * registered in Robolectric's UsbManager. RecordingConnection stores every bulk transfer in a
 * shared list, and @Before clears that list for each test. When permission is not held,
 * printAnsweringPermission runs print on a worker thread and answers through the app's pending
 * intent. It then idles the main looper until print returns.
 */
package com.calmerio.pos.printer

import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbEscPosPrinterTest.RecordingConnection::class])
class UsbEscPosPrinterTest {

    /** Keeps each bulk transfer as it is sent, instead of Robolectric's pipe. */
    @Implements(UsbDeviceConnection::class)
    class RecordingConnection : ShadowUsbDeviceConnection() {
        @Implementation
        override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
            // Only the first length bytes were sent, so the copy drops any spare room in the
            // buffer. Returning length reports the whole chunk as sent.
            transfers += buffer.copyOf(length)
            return length
        }

        companion object {
            /**
             * The list lives in the companion so every connection the printer opens writes to one
             * list that the test can read.
             */
            val transfers = mutableListOf<ByteArray>()
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val usb = shadowOf(app.getSystemService(UsbManager::class.java))
    private val data = ByteArray(10000) { it.toByte() }

    @Before
    fun clearTransfers() = RecordingConnection.transfers.clear()

    private fun attachPrinter(hasPermission: Boolean) {
        val iface = UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2)
        // Address 0x01 has the direction bit 0x80 clear, so by USB rules this is an OUT endpoint.
        iface.setEndpoints(arrayOf(UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
        val config = UsbConfiguration(1, "default", 0, 50)
        config.setInterfaces(arrayOf(iface))
        val device = UsbDevice.Builder(
            "/dev/bus/usb/001/002", 0x0416, 0x5011, 0, 0, 0, "Maker", "POS-80", "1.0",
            arrayOf(config), "1", false, false, false, false, false
        ).build(IUsbSerialReader.Default())
        usb.addOrUpdateUsbDevice(device, hasPermission)
    }

    /** Prints off the main thread and answers through the app's own pending intent, as the system does. */
    private fun printAnsweringPermission(granted: Boolean): Boolean? {
        var result: Boolean? = null
        val printing = thread { result = UsbEscPosPrinter(app).print(data) }
        // Waits until some receiver is registered, since the answer below needs one, or until
        // print has already ended.
        while (printing.isAlive && shadowOf(app).registeredReceivers.isEmpty()) Thread.sleep(10)
        // Android 14 refuses a mutable pending intent around an intent that names no package.
        val request = Intent("com.calmerio.pos.USB_PERMISSION").setPackage(app.packageName)
        // FLAG_NO_CREATE only looks up an existing pending intent. It matches the printer's intent
        // only if that intent used this action, this package and request code 0. If there is none,
        // getBroadcast returns null and send throws.
        PendingIntent.getBroadcast(app, 0, request, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
            .send(app, 0, Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
        while (printing.isAlive) {
            // The broadcast reaches its receiver only when the paused main looper is idled.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // Seeing isAlive turn false orders the worker's write before this read. If print threw,
        // result is still null.
        return result
    }

    @Test
    fun printSendsTheBytesInChunksToTheBulkOutEndpoint() {
        attachPrinter(hasPermission = true)

        assertTrue(UsbEscPosPrinter(app).print(data))

        val transfers = RecordingConnection.transfers
        // 4096 + 4096 + 1808 = 10000, so the data goes out in chunks of at most 4096 bytes, with a
        // shorter last chunk.
        assertEquals(listOf(4096, 4096, 1808), transfers.map { it.size })
        assertArrayEquals(data, transfers.reduce(ByteArray::plus))
    }

    @Test
    fun printWithNoDeviceAttachedFails() {
        assertFalse(UsbEscPosPrinter(app).print(data))
    }

    @Test
    fun theAnswerToThePermissionRequestDecides() {
        attachPrinter(hasPermission = false)

        assertEquals(false, printAnsweringPermission(granted = false))
        assertTrue(RecordingConnection.transfers.isEmpty())

        assertEquals(true, printAnsweringPermission(granted = true))
        // The refused attempt sent nothing, so every recorded byte comes from the granted one.
        assertEquals(data.size, RecordingConnection.transfers.sumOf { it.size })
    }
}
