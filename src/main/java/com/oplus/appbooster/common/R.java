package com.oplus.appbooster.common;

/**
 * Class for mapping resources R file.
 */
public final class R {
    private R() {
    }
}
