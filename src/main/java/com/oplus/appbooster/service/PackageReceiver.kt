package com.oplus.appbooster.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.oplus.appbooster.database.BoosterDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PackageReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or any other action is ignored. Installs, removals and replacements all
        // drop the stored rows for the package.
        when (intent?.action) {
            Intent.ACTION_PACKAGE_ADDED,
            Intent.ACTION_PACKAGE_REMOVED,
            Intent.ACTION_PACKAGE_REPLACED -> {
                // The data URI is "package:" followed by the name; its scheme-specific part is the
                // package name, which is the key passed to the delete.
                val packageName = intent.data?.schemeSpecificPart
                Log.i(TAG, "onReceive: on ${intent.action}, $packageName")
                if (!packageName.isNullOrEmpty()) {
                    // The delete runs on the IO dispatcher in a new scope, so onReceive returns
                    // before it finishes.
                    CoroutineScope(Dispatchers.IO).launch {
                        BoosterDatabase.getInstance(context).getBoosterDao().deleteByPackage(packageName)
                    }
                }
            }
        }
    }

    companion object {
        private const val TAG = "PackageReceiver"
    }
}
