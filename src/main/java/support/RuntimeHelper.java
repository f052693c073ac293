package support;

/**
 * The runtime's shared helper, created once with its mode.
 */
public final class RuntimeHelper {
    public final int mode;

    public RuntimeHelper(int mode) {
        this.mode = mode;
    }
}
