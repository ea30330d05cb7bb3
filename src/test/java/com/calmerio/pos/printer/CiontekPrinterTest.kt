package com.calmerio.pos.printer

import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.io.PrintStream

@RunWith(RobolectricTestRunner::class)
class CiontekPrinterTest {

    private val printer = CiontekPrinter(RuntimeEnvironment.getApplication())
    private val stdout = System.out
    private val printed = ByteArrayOutputStream()

    // The SDK stand-in writes each job to standard output.
    @Before
    fun capture() = System.setOut(PrintStream(printed, true))

    @After
    fun restore() = System.setOut(stdout)

    @Test
    fun printOpsPrintsEachKnownOpInOrder() {
        val ops = JSONArray(
            """[{"t":"logo"},
                {"t":"text","s":"Calmerio","align":"center","bold":true},
                {"t":"text","s":"Total 5.00","align":"right"},
                {"t":"feed","n":2},
                {"t":"qr","s":"order:42"},
                "note",
                {"t":"cut"}]"""
        )

        assertTrue(printer.printOps(ops))

        assertNull(printer.lastError)
        // Traced from the ops: align and bold stay set on the helper. So the feed of 2 gives two
        // newline lines that are still right aligned and not bold, and the bare string "note"
        // gives nothing. cut goes back to left alignment before its three newlines. dropLast(1)
        // removes the empty string that lines() returns after the final newline.
        assertEquals(
            listOf(
                "bitmap 8x8 align=1",
                "text align=1 bold=1: Calmerio",
                "text align=2 bold=0: Total 5.00",
                "text align=2 bold=0: \\n",
                "text align=2 bold=0: \\n",
                "barcode QR_CODE 170x170 align=1: order:42",
                "text align=0 bold=0: \\n\\n\\n",
            ),
            printed.toString().lines().dropLast(1)
        )
    }

    @Test
    fun aRefusedOpFailsUntilTheNextGoodPrint() {
        assertFalse(printer.printOps(JSONArray("""[{"t":"qr","s":""}]""")))
        assertNotNull(printer.lastError)

        assertTrue(printer.printOps(JSONArray("""[{"t":"text","s":"ok"}]""")))
        assertNull(printer.lastError)
    }

    @Test
    fun availableWhenThePrinterInitialises() {
        assertTrue(printer.available())
    }
}
