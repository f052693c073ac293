/*
 * Holds one package's dex optimization outcome: package name, compiler filter before and after,
 * success flag and time spent. DexOptInfoResultWriter reads each field to write one XML element
 * per record and sums the time values.
 */
package com.oplus.appbooster.common;

public class DexOptInfo {

    private boolean dexoptResult;
    private long dexoptSpendTime;
    private String dexoptType;
    private String packageName;
    private String preDexoptType;

    /**
     * Leaves the strings null, the result false and the time zero until setters fill them.
     */
    public DexOptInfo() {
    }

    /**
     * Sets both the previous and the new filter to "speed_profile".
     */
    public DexOptInfo(String pkgName, boolean result, long spendTime) {
        this.packageName = pkgName;
        this.dexoptResult = result;
        this.dexoptSpendTime = spendTime;
        this.preDexoptType = "speed_profile";
        this.dexoptType = "speed_profile";
    }

    /**
     * preDexoptType has no setter, so only these constructors can set it.
     */
    public DexOptInfo(String pkgName, String preDexoptType, String type, boolean result, long spendTime) {
        this.packageName = pkgName;
        this.preDexoptType = preDexoptType;
        this.dexoptType = type;
        this.dexoptResult = result;
        this.dexoptSpendTime = spendTime;
    }

    public boolean getDexoptResult() {
        return this.dexoptResult;
    }

    public long getDexoptSpendTime() {
        return this.dexoptSpendTime;
    }

    public String getDexoptType() {
        return this.dexoptType;
    }

    public String getPreDexoptType() {
        return this.preDexoptType;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public void setDexoptResult(boolean dexoptResult) {
        this.dexoptResult = dexoptResult;
    }

    public void setDexoptSpendTime(long dexoptSpendTime) {
        this.dexoptSpendTime = dexoptSpendTime;
    }

    public void setDexoptType(String dexoptType) {
        this.dexoptType = dexoptType;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
