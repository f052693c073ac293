/*
 * Robolectric shadow for PowerManager whose executor form of addThermalStatusListener ignores the
 * executor and hands the listener to ShadowPowerManager's one-argument form.
 */
package host;

import android.os.PowerManager;
import java.util.concurrent.Executor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;

/** Thermal listeners given with an executor join Robolectric's thermal listeners. */
@Implements(PowerManager.class)
public class ShadowHostPowerManager extends ShadowPowerManager {

    @Implementation
    protected void addThermalStatusListener(
            Executor executor, PowerManager.OnThermalStatusChangedListener listener) {
        // The cast to Object matches the shadow's one-argument signature.
        addThermalStatusListener((Object) listener);
    }
}
