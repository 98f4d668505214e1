// Stand-in for the device's print service, which Robolectric's PrintManager lacks (its print returns
// null). It keeps each job that reaches it. Listed in robolectric.properties.
package com.alnofen.app.stubs

import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PrintManager::class)
class PrintServiceShadow {

    class Job(val name: String, val adapter: PrintDocumentAdapter?, val attributes: PrintAttributes?)

    val jobs = mutableListOf<Job>()

    @Implementation
    fun print(printJobName: String, documentAdapter: PrintDocumentAdapter?, attributes: PrintAttributes?): PrintJob? {
        /**
         * Only records the job; Android would open the print dialog.
         */
        jobs.add(Job(printJobName, documentAdapter, attributes))
        return null
    }
}
