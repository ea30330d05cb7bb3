package com.calmerio.pos.printer

/**
 * A receipt-printer transport.
 *
 * Printing always takes a fully-encoded ESC/POS byte stream ([data]); each
 * transport just moves those bytes to the physical device (USB, Bluetooth,
 * or the RawBT app).
 */
interface ReceiptPrinter {

    /** Short human-readable name of this transport. */
    val label: String

    /**
     * Attempt to deliver [data] to the printer.
     *
     * @return `true` if the bytes were successfully handed to the printer,
     *   `false` if this transport could not print.
     */
    fun print(data: ByteArray): Boolean
}
