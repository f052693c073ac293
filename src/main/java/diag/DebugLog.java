/*
 * Gates Android debug and error logging on the persist.sys.assert.panic system property, which is
 * read once into a static flag when the class loads. PropertyObserver reads the property again on
 * every change callback and stores the result, so log calls follow the property only while an
 * observer receives notifications.
 */
package diag;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.SystemProperties;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public final class DebugLog {

  public static final AtomicBoolean registered = new AtomicBoolean(false);
  public static volatile DebugLog instance;
  public static boolean panicEnabled = SystemProperties.getBoolean("persist.sys.assert.panic", false);

  public static void debugLog(final String tag, final String logMessage, final Object... args) {
    if (panicEnabled) {
      // String.format runs only when arguments are passed, so a message with percent signs is
      // logged as written when called without any.
      final String finalMsg = args.length > 0 ? String.format(logMessage, args) : logMessage;
      Log.d(tag, finalMsg);
    }
  }

  public static void errorLog(final String tag, final String logMessage, final Object... args) {
    if (panicEnabled) {
      final String finalMsg = logMessage == null ? "" : args.length > 0 ? String.format(logMessage, args) : logMessage;
      Log.e(tag, finalMsg);
    }
  }

  public static final class PropertyObserver extends ContentObserver {
    public PropertyObserver() {
      super(null);
    }

    @Override
    public final void onChange(boolean selfChange, Uri uri) {
      panicEnabled = SystemProperties.getBoolean("persist.sys.assert.panic", false);
    }
  }
}
