// Stand-in for Ciontek's PosApi SDK, the vendor's jar for its devices, which no registry serves.
// It has only the members that CiontekPrinter calls, and instead of driving a printer it writes
// each print job to standard output.
package com.ctk.sdk

import android.graphics.Bitmap

class PosApiHelper private constructor() {

    private val job = mutableListOf<String>()
    private var align = 0
    private var bold = 0

    /** Starts an empty job with left alignment and bold off; 0 means ready. */
    fun PrintInit(gray: Int, fontHeight: Int, fontWidth: Int, fontType: Int): Int {
        job.clear()
        align = 0
        bold = 0
        return 0
    }

    /** The font does not change what is written to standard output. */
    fun PrintSetFont(height: Int, width: Int, zoom: Int) {}

    /** The gray level does not change what is written to standard output. */
    fun PrintSetGray(level: Int) {}

    fun PrintSetAlign(align: Int) {
        this.align = align
    }

    fun PrintSetBold(bold: Int) {
        this.bold = bold
    }

    fun PrintStr(text: String) {
        job += "text align=$align bold=$bold: ${text.replace("\n", "\\n")}"
    }

    /** Refuses empty content, as a barcode encoder does. */
    fun PrintBarcode(content: String, width: Int, height: Int, format: String) {
        require(content.isNotEmpty()) { "Barcode content is empty" }
        job += "barcode $format ${width}x$height align=$align: $content"
    }

    fun PrintBmp(bitmap: Bitmap) {
        job += "bitmap ${bitmap.width}x${bitmap.height} align=$align"
    }

    /** Writes the job to standard output and empties it; 0 means printed. */
    fun PrintStart(): Int {
        job.forEach(::println)
        job.clear()
        return 0
    }

    companion object {
        private val instance = PosApiHelper()

        fun getInstance(): PosApiHelper = instance
    }
}
