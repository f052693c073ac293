/*
 * Predicate over PackageInfo whose check is picked by an int selector at construction, so one of
 * two PackageManagerUtils checks can be passed wherever a Predicate<PackageInfo> is accepted.
 */
package com.oplus.appbooster.common;

import android.content.pm.PackageInfo;

import java.util.function.Predicate;

public final class PackageInfoFilter implements Predicate<PackageInfo> {

        /**
         * Final, so a filter's choice never changes after it is built.
         */
        public final int selector;

        public PackageInfoFilter(int selector) {
            this.selector = selector;
        }

        /**
         * Selector 0 delegates to isCoreApp and any other value to acceptAll.
         */
        public final boolean test(PackageInfo packageInfo) {

            switch (this.selector) {
                case 0:
                    return PackageManagerUtils.isCoreApp(packageInfo);
                default:
                    return PackageManagerUtils.acceptAll(packageInfo);
            }

        }
    }
