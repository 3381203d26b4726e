// A plain stand-in for the PDFium renderer: it parses and renders nothing; a document only keeps the bytes and password it was opened with.
package com.shockwave.pdfium

class PdfiumCore {
    /**
     * Accepts any bytes, whereas the real PdfiumCore throws IOException on unreadable data.
     */
    fun newDocument(data: ByteArray, password: String?): PdfDocument = PdfDocument(data, password)
}

class PdfDocument(@JvmField val data: ByteArray, @JvmField val password: String?)
