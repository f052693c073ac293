package host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityThread;

/** AppGlobals' package manager is the host's package service stand-in, backed by Robolectric's. */
@Implements(className = "android.app.ActivityThread", isInAndroidSdk = false)
public class ShadowHostActivityThread extends ShadowActivityThread {

    @Implementation
    public static Object getPackageManager() {
        HostPackageService.INSTANCE.setFallback(ShadowActivityThread.getPackageManager());
        return HostPackageService.INSTANCE.getService();
    }
}
