package com.belratro.splash

import android.content.Context

/**
 * Scans every installed application; true only when a package name matches target exactly.
 */
fun doesPackageExist(
    context: Context,
    @Suppress("SameParameterValue") target: String
) = context.packageManager.getInstalledApplications(0).find { it.packageName == target } != null
