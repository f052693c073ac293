/*
 * Robolectric shadow answering DexFile.getDexFileOptimizationInfo from
 * HostPackageService.optimizationStatus, whatever the instruction set. The pair's first and second
 * strings go, in that order, into OptimizationInfo's two-string constructor, which is looked up by
 * reflection and made accessible before use.
 */
package host;

import dalvik.system.DexFile;
import java.lang.reflect.Constructor;
import kotlin.Pair;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDexFile;

/** DexFile's optimization status comes from the host's package service stand-in. */
@Implements(DexFile.class)
public class ShadowHostDexFile extends ShadowDexFile {

    @Implementation
    protected static DexFile.OptimizationInfo getDexFileOptimizationInfo(String fileName, String isa)
            throws ReflectiveOperationException {
        Pair<String, String> status = HostPackageService.INSTANCE.optimizationStatus(fileName);
        Constructor<DexFile.OptimizationInfo> info =
                DexFile.OptimizationInfo.class.getDeclaredConstructor(String.class, String.class);
        info.setAccessible(true);
        return info.newInstance(status.getFirst(), status.getSecond());
    }
}
