package com.calmerio.pos.printer

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.core.content.getSystemService
import java.util.UUID

/**
 * Thermal printer reached over the Android Bluetooth stack using a paired
 * device's SPP (RFCOMM) connection.
 *
 * Expects the printer to be paired in system Bluetooth settings. Picks the first
 * bonded device whose name matches one of [PRINTER_NAME_HINTS], falling back to
 * the first bonded device, then writes the raw ESC/POS bytes to the
 * serial-port profile (UUID 0x1101).
 */
class BluetoothInnerPrinter(private val context: Context) : ReceiptPrinter {

    override val label = "Bluetooth printer"

    override fun print(data: ByteArray): Boolean {
        // Without BLUETOOTH_CONNECT on Android 12+ the bonded-device and connect calls would
        // throw, so fail early with false.
        if (!hasConnectPermission()) return false
        val adapter = bluetoothAdapter() ?: return false
        if (!adapter.isEnabled) return false

        // Only already-paired devices are considered; this never scans for new ones.
        val device = pickInnerPrinter(adapter.bondedDevices) ?: return false
        var socket: BluetoothSocket? = null
        return try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID)
            // Android recommends cancelling discovery before connecting, since an active scan
            // slows or breaks the RFCOMM connect. On Android 12+ that needs BLUETOOTH_SCAN, which
            // printing does not, so without it the connect goes ahead.
            try { adapter.cancelDiscovery() } catch (_: SecurityException) {}
            socket.connect()
            val out = socket.outputStream
            out.write(data)
            out.flush()
            // Waits 400 ms before the finally block closes the socket, so closing does not cut off
            // bytes still being sent.
            Thread.sleep(400)
            true
        } catch (_: Exception) {
            false
        } finally {
            try { socket?.close() } catch (_: Exception) {}
        }
    }

    /**
     * A device whose name matches no hint is still used if it is the first bonded device, so any
     * paired device may receive the bytes.
     */
    private fun pickInnerPrinter(devices: Set<BluetoothDevice>?): BluetoothDevice? {
        if (devices.isNullOrEmpty()) return null
        // Prefer a name that obviously looks like a POS thermal printer.
        return devices.firstOrNull { matchesPrinterName(safeName(it)) }
            ?: devices.firstOrNull()
    }

    /**
     * Case-insensitive substring match, so any name containing a hint (for example "pos") counts.
     */
    private fun matchesPrinterName(name: String): Boolean {
        val n = name.lowercase()
        return PRINTER_NAME_HINTS.any { n.contains(it) }
    }

    /**
     * An unreadable name becomes "", which matches no hint, so that device is only reachable
     * through the first-device fallback.
     */
    private fun safeName(device: BluetoothDevice): String = try {
        device.name ?: ""
    } catch (_: SecurityException) {
        ""
    }

    private fun bluetoothAdapter() =
        context.getSystemService<BluetoothManager>()?.adapter
            ?: @Suppress("DEPRECATION") BluetoothAdapter.getDefaultAdapter()

    private fun hasConnectPermission(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return ContextCompat.checkSelfPermission(
            context, Manifest.permission.BLUETOOTH_CONNECT
        ) == PackageManager.PERMISSION_GRANTED
    }

    companion object {
        // Standard Bluetooth serial-port (SPP) profile.
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        private val PRINTER_NAME_HINTS = listOf(
            "innerprinter", "inner", "printer", "thermal", "pos", "58", "80", "rpp", "blue"
        )
    }
}
