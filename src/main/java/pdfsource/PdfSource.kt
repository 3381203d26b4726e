/*
 * Opens a PDF document with the given core and an optional password.
 */
package pdfsource

import android.content.Context
import com.shockwave.pdfium.PdfDocument
import com.shockwave.pdfium.PdfiumCore

interface PdfSource {
    fun createDocument(context: Context?, core: PdfiumCore, password: String?): PdfDocument
}
