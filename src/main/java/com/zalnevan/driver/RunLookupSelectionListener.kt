/*
 * Spinner listener that reruns activity.runLookup on every selection without using the position;
 * clearing the selection does nothing.
 */
package com.zalnevan.driver

import android.view.View
import android.widget.AdapterView

internal class RunLookupSelectionListener(private val activity: MainActivity) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        activity.runLookup()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
