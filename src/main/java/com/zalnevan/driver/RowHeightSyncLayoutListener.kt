/*
 * Runs once after layout and raises the minimum height of each frozen cell and its row cells to
 * the row's tallest height, so they line up.
 */
package com.zalnevan.driver

import android.view.View
import android.view.ViewTreeObserver

internal class RowHeightSyncLayoutListener(
    private val root: View,
    private val rowSyncs: List<MainActivity.RowHeightSync>,
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // Removed first, since raising minimum heights can cause another layout pass that would
        // call this again.
        root.viewTreeObserver.removeOnGlobalLayoutListener(this)
        for (rs in rowSyncs) {
            val frozenH = rs.frozenCell.height
            val maxRowH = rs.rowCells.maxOfOrNull { it.height } ?: 0
            // For example, a frozen cell of 40 and row cells of 30 and 55 give a target of 55, so
            // the 40 and 30 cells get minimumHeight 55.
            val target = maxOf(frozenH, maxRowH)
            // A row whose cells all measure zero is skipped.
            if (target <= 0) continue
            if (rs.frozenCell.height < target) rs.frozenCell.minimumHeight = target
            for (c in rs.rowCells) {
                if (c.height < target) c.minimumHeight = target
            }
        }
    }
}
