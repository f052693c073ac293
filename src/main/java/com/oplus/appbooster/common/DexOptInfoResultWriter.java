/*
 * Gathers DexOptInfo records in memory with a running total of their times and writes them all to
 * one XML file. add, clear and flush are synchronized on the writer, so a flush never sees a
 * half-added record. flush does not empty the list, so each later flush rewrites every record
 * added since the last clear.
 */
package com.oplus.appbooster.common;

import android.util.AtomicFile;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import libcore.io.IoUtils;

import org.xmlpull.v1.XmlSerializer;

public class DexOptInfoResultWriter {

    private static final String ATTR_DEXOPT_RESULT = "dexoptResult";
    private static final String ATTR_DEXOPT_TOTAL_TIME = "dexoptTotalTime";
    private static final String ATTR_DEXOPT_TYPE = "dexoptType";
    private static final String ATTR_PACKAGE_NAME = "packageName";
    private static final String ATTR_PRE_DEXOPT_TYPE = "predexoptType";
    private static final String ATTR_SPEND_TIME = "spendTime";
    private static final String TAG = "DexOptInfoResultWriter";
    private static final String TAG_APP_DEXOPT = "appsDexopt";
    private static final String TAG_PACKAGE = "package";
    /**
     * Kept in insertion order, which is the order flush writes the package elements.
     */
    private final List<DexOptInfo> mDexOptInfoList;
    /**
     * Sum of the spend times of the listed records, zeroed only by clear; adding records of 120
     * and 80 gives 200.
     */
    private long mTotalTime;
    private final File infoFile;

    public DexOptInfoResultWriter(final File infoFile) {
        this.mTotalTime = 0;
        this.mDexOptInfoList = new ArrayList<DexOptInfo>();
        this.infoFile = infoFile;
    }

    public synchronized void add(final DexOptInfo dexOptInfo) {
        this.mDexOptInfoList.add(dexOptInfo);
        this.mTotalTime += dexOptInfo.getDexoptSpendTime();
    }

    public synchronized void clear() {
        this.mDexOptInfoList.clear();
        this.mTotalTime = 0;
    }

    public synchronized void flush() {
        FileOutputStream fileOutputStream = null;
        // AtomicFile writes into a separate file and swaps it in on finishWrite, so readers see
        // either the previous file or a complete new one.
        final AtomicFile atomicFile = new AtomicFile(this.infoFile);
        Log.e(TAG, "writeFile APP_DEXOPT_INFO_FILE");
        try {
            fileOutputStream = atomicFile.startWrite();
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(fileOutputStream, StandardCharsets.UTF_8.name());
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            // Writes an XML declaration with UTF-8 encoding and standalone="yes".
            serializer.startDocument(null, true);
            serializer.startTag(null, TAG_APP_DEXOPT);
            // The total goes on the root before any children, giving for example appsDexopt
            // dexoptTotalTime="200" containing package elements with spendTime="120" and
            // spendTime="80".
            serializer.attribute(null, ATTR_DEXOPT_TOTAL_TIME, String.valueOf(this.mTotalTime));
            for (final DexOptInfo info : this.mDexOptInfoList) {
                serializer.startTag(null, TAG_PACKAGE);
                serializer.attribute(null, ATTR_PACKAGE_NAME, info.getPackageName());
                serializer.attribute(null, ATTR_PRE_DEXOPT_TYPE, info.getPreDexoptType());
                serializer.attribute(null, ATTR_DEXOPT_TYPE, info.getDexoptType());
                serializer.attribute(null, ATTR_DEXOPT_RESULT, String.valueOf(info.getDexoptResult()));
                serializer.attribute(null, ATTR_SPEND_TIME, String.valueOf(info.getDexoptSpendTime()));
                serializer.endTag(null, TAG_PACKAGE);
            }
            serializer.endTag(null, TAG_APP_DEXOPT);
            serializer.endDocument();
            // Commits only after endDocument, so a failure mid-document never replaces the
            // existing file.
            atomicFile.finishWrite(fileOutputStream);
        } catch (Throwable t) {
            Log.e(TAG, "Failed to write APP_DEXOPT_INFO_FILE ", t);
            // Drops the partial write and keeps the previous contents.
            atomicFile.failWrite(fileOutputStream);
        } finally {
            // Closes the stream while ignoring errors, whether the write committed or failed.
            IoUtils.closeQuietly(fileOutputStream);
        }
    }

    public long getTotalTime() {
        return this.mTotalTime;
    }
}
