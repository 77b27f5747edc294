/*
 * Marks routes as loaded, then passes both shared flags to MainActivity.initLookupFinishIfReady,
 * which sees this flag already set.
 */
package com.zalnevan.driver

import kotlin.jvm.internal.Ref

internal class InitLookupRoutesReady(
    private val routesReady: Ref.BooleanRef,
    private val dayTypesReady: Ref.BooleanRef,
    private val activity: MainActivity,
) : () -> Unit {
    /**
     * Takes the routes flag first, matching the argument order of the call below.
     */
    override fun invoke() {
        routesReady.element = true
        MainActivity.initLookupFinishIfReady(routesReady, dayTypesReady, activity)
    }
}
