// Stand-in for the device maker's UI library dialog builder (COUI), which cannot be had here:
// a plain appcompat AlertDialog.Builder.
package com.coui.appcompat.dialog

import android.content.Context
import androidx.appcompat.app.AlertDialog

open class COUIAlertDialogBuilder(context: Context) : AlertDialog.Builder(context)
