/*
 * Marks day types as loaded, then passes both shared flags to
 * MainActivity.initLookupFinishIfReady, which sees this flag already set.
 */
package com.zalnevan.driver

import kotlin.jvm.internal.Ref

/**
 * Takes its own flag first, but the call below passes the routes flag first.
 */
internal class InitLookupDayTypesReady(
    private val dayTypesReady: Ref.BooleanRef,
    private val routesReady: Ref.BooleanRef,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        dayTypesReady.element = true
        MainActivity.initLookupFinishIfReady(routesReady, dayTypesReady, activity)
    }
}
