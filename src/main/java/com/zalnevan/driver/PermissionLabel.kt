package com.zalnevan.driver

/** Maps a permission to the label shown in the permission banner. */
internal object PermissionLabel : (MainActivity.Perm) -> CharSequence {
    /**
     * The label comes straight from the permission value, with no formatting applied.
     */
    override fun invoke(perm: MainActivity.Perm): CharSequence = perm.label
}
