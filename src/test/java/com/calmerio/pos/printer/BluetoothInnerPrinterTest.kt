/*
 * Checks under Robolectric which bonded Bluetooth device BluetoothInnerPrinter.print sends its
 * bytes to, and that print returns false when the connect permission, the enabled adapter or any
 * bonded device is missing. The SocketPerDevice shadow gives each device its own socket, and print
 * writes into it. received then drains that socket's output sink, so an empty result proves a
 * device was passed over. Each test first calls ready, which grants the permission, enables the
 * adapter and bonds the named devices in the given order.
 */
package com.calmerio.pos.printer

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BluetoothInnerPrinterTest.SocketPerDevice::class])
class BluetoothInnerPrinterTest {

    /** Gives each device a socket of its own, so the bytes show which device got them. */
    @Implements(BluetoothDevice::class)
    class SocketPerDevice : ShadowBluetoothDevice() {
        /**
         * The socket is built once per shadowed device, so the socket the printer gets and the one
         * received reads from are the same object.
         */
        val socket: BluetoothSocket by lazy { Shadow.newInstanceOf(BluetoothSocket::class.java) }

        @Implementation
        override fun createRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket = socket
    }

    private val app = RuntimeEnvironment.getApplication()
    private val bluetooth = app.getSystemService(BluetoothManager::class.java)!!.adapter
    private val adapter = shadowOf(bluetooth)
    private val data = "Receipt\n".toByteArray()

    private fun ready(vararg names: String): List<BluetoothDevice> {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        adapter.setEnabled(true)
        // The index fills one digit of the address, so ready gives distinct addresses only for up
        // to ten names.
        val devices = names.mapIndexed { i, name ->
            bluetooth.getRemoteDevice("00:11:22:33:44:0$i").also { shadowOf(it).setName(name) }
        }
        // LinkedHashSet keeps the order the names were given in. That order is what makes "first
        // bonded device" mean the first name in the second test.
        adapter.setBondedDevices(LinkedHashSet(devices))
        return devices
    }

    private fun received(device: BluetoothDevice): ByteArray {
        val sink = shadowOf(Shadow.extract<SocketPerDevice>(device).socket).outputStreamSink
        // This reads only what is buffered now, so a device that got nothing gives an empty array
        // instead of blocking.
        return sink.readNBytes(sink.available())
    }

    @Test
    fun printSendsTheBytesToThePrinterNotTheHeadset() {
        val (headset, printer) = ready("Headset", "InnerPrinter")

        assertTrue(BluetoothInnerPrinter(app).print(data))

        assertArrayEquals(data, received(printer))
        assertEquals(0, received(headset).size)
    }

    @Test
    fun withNoNameMatchingAHintTheFirstBondedDeviceGetsTheBytes() {
        val (first, second) = ready("Headset", "Speaker")

        assertTrue(BluetoothInnerPrinter(app).print(data))

        assertArrayEquals(data, received(first))
        assertEquals(0, received(second).size)
    }

    @Test
    fun printFailsWithoutPermissionAdapterOrBondedDevice() {
        ready("InnerPrinter")
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        assertFalse(BluetoothInnerPrinter(app).print(data))

        // ready grants the permission and enables the adapter again, so each case breaks exactly
        // one condition. The last case, ready() with no names, leaves no bonded device.
        ready("InnerPrinter")
        adapter.setEnabled(false)
        assertFalse(BluetoothInnerPrinter(app).print(data))

        ready()
        assertFalse(BluetoothInnerPrinter(app).print(data))
    }
}
