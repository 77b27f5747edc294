/*
 * Spinner listener that loads runs for the selected route, looked up by position in
 * activity.routes; clearing the selection does nothing.
 */
package com.zalnevan.driver

import android.view.View
import android.widget.AdapterView

internal class LoadRunsSelectionListener(private val activity: MainActivity) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // A position with no route returns early; for example, position 5 with three routes loads
        // nothing.
        val r = activity.routes.getOrNull(position) ?: return
        activity.loadRuns(r)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
