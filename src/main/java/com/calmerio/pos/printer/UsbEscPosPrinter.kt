package com.calmerio.pos.printer

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Prints raw ESC/POS bytes directly over USB (host mode) to a thermal receipt
 * printer plugged into the device's USB port. Enumerates attached USB devices,
 * asks for permission if needed, and writes to the printer's OUT bulk endpoint.
 */
class UsbEscPosPrinter(private val context: Context) : ReceiptPrinter {

    override val label = "USB printer"

    override fun print(data: ByteArray): Boolean {
        val usb = context.getSystemService(Context.USB_SERVICE) as? UsbManager ?: return false
        // Picks the first attached device with any bulk OUT endpoint, which need not be a printer.
        val device = usb.deviceList.values.firstOrNull { findBulkOut(it) != null } ?: return false
        // Blocks for up to 30 s waiting for the user's answer, so this must run off the main
        // thread.
        if (!usb.hasPermission(device)) {
            if (!requestPermission(usb, device)) return false
        }
        val (iface, out) = findBulkOut(device) ?: return false
        val conn = usb.openDevice(device) ?: return false
        return try {
            // A return inside try still runs finally, which releases the interface and closes the
            // connection.
            if (!conn.claimInterface(iface, true)) return false
            var offset = 0
            while (offset < data.size) {
                // Sends in chunks of at most CHUNK bytes, e.g. 10000 bytes go as 4096, 4096 and
                // 1808.
                val len = minOf(CHUNK, data.size - offset)
                val sent = conn.bulkTransfer(out, data.copyOfRange(offset, offset + len), len, TIMEOUT_MS)
                if (sent < 0) return false
                offset += len
            }
            true
        } catch (_: Exception) {
            false
        } finally {
            try { conn.releaseInterface(iface) } catch (_: Exception) {}
            conn.close()
        }
    }

    /** Finds a bulk OUT endpoint, preferring the Printer interface class (7). */
    private fun findBulkOut(device: UsbDevice): Pair<UsbInterface, UsbEndpoint>? {
        val interfaces = (0 until device.interfaceCount)
            .map { device.getInterface(it) }
            .sortedByDescending { it.interfaceClass == UsbConstants.USB_CLASS_PRINTER }
        for (iface in interfaces) {
            for (i in 0 until iface.endpointCount) {
                val ep = iface.getEndpoint(i)
                if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                    ep.direction == UsbConstants.USB_DIR_OUT
                ) return iface to ep
            }
        }
        return null
    }

    private fun requestPermission(usb: UsbManager, device: UsbDevice): Boolean {
        val latch = CountDownLatch(1)
        var granted = false
        val receiver = object : BroadcastReceiver() {
            // Runs on the main thread, so a print() call made from the main thread would always
            // wait the full 30 s and get false.
            override fun onReceive(ctx: Context, intent: Intent) {
                if (intent.action == ACTION_USB_PERMISSION) {
                    granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                    latch.countDown()
                }
            }
        }
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From Android 12 a flag is mandatory, and it must be mutable because the system adds
            // the permission-result extra to this intent. From Android 14 a mutable one must name
            // its package, so the intent is explicit.
            PendingIntent.FLAG_MUTABLE
        } else 0
        val intent = Intent(ACTION_USB_PERMISSION).setPackage(context.packageName)
        val pi = PendingIntent.getBroadcast(context, 0, intent, flags)
        val filter = IntentFilter(ACTION_USB_PERMISSION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+ requires choosing export status; not exported means only broadcasts from
            // this app or the system arrive.
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
        return try {
            usb.requestPermission(device, pi)
            // On timeout granted is still false, so a missing answer counts as a denial.
            latch.await(30, TimeUnit.SECONDS)
            granted
        } catch (_: Exception) {
            false
        } finally {
            try { context.unregisterReceiver(receiver) } catch (_: Exception) {}
        }
    }

    companion object {
        private const val CHUNK = 4096
        private const val TIMEOUT_MS = 5000
        // Broadcast action carrying the USB permission result.
        private const val ACTION_USB_PERMISSION = "com.calmerio.pos.USB_PERMISSION"
    }
}
