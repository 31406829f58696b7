/*
 * Supplies WorkManager's default configuration through Configuration.Provider, so WorkManager
 * initializes from the application on first use.
 */
package com.eltanix.bibloredtlgk

import android.app.Application

import androidx.work.Configuration

/** Configures WorkManager on demand: this build merges no library manifests. */
class TrackingApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
