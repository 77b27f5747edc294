/*
 * Day-type spinner listener: every selection reruns activity.runLookup whatever the position, and
 * clearing the selection does nothing.
 */
package com.zalnevan.driver

import android.view.View
import android.widget.AdapterView

internal class RunLookupDayTypeSelectionListener(private val activity: MainActivity) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        activity.runLookup()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
