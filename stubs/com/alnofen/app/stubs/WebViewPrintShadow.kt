// Stand-in for the WebView renderer's print adapter, which Robolectric's WebView does not give
// (its createPrintDocumentAdapter returns null). Listed in robolectric.properties.
package com.alnofen.app.stubs

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class WebViewPrintShadow : ShadowWebView() {

    @Implementation
    fun createPrintDocumentAdapter(documentName: String): PrintDocumentAdapter = PageAdapter(documentName, url)

    /** The page as one document; no renderer lays it out here, so it writes no pages. */
    class PageAdapter(val documentName: String, val pageUrl: String?) : PrintDocumentAdapter() {
        override fun onLayout(
            oldAttributes: PrintAttributes?, newAttributes: PrintAttributes, cancellationSignal: CancellationSignal?,
            callback: LayoutResultCallback, extras: Bundle?
        ) {
            callback.onLayoutFinished(PrintDocumentInfo.Builder(documentName).build(), true)
        }

        override fun onWrite(
            pages: Array<out PageRange>, destination: ParcelFileDescriptor, cancellationSignal: CancellationSignal?,
            callback: WriteResultCallback
        ) {
            // Writes nothing to destination yet reports all pages; a real WebView adapter writes
            // PDF.
            callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
        }
    }
}
