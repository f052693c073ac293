// Stand-in for the device vendor's feature configuration service (OEM framework, not available
// off the device). It answers hasFeature from a set that a run or a test fills with setFeature.
package com.oplus.content

import java.util.concurrent.ConcurrentHashMap

class OplusFeatureConfigManager private constructor() {

    /**
     * True when the named feature has been enabled with setFeature.
     */
    fun hasFeature(name: String?): Boolean = name != null && features.contains(name)

    companion object {
        private val features: MutableSet<String> = ConcurrentHashMap.newKeySet()
        private val instance = OplusFeatureConfigManager()

        @JvmStatic
        fun getInstance(): OplusFeatureConfigManager? = instance

        /**
         * Enables or disables a feature for later hasFeature calls.
         */
        @JvmStatic
        fun setFeature(name: String, enabled: Boolean) {
            if (enabled) features.add(name) else features.remove(name)
        }
    }
}
