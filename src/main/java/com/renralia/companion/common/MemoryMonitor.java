/*
 * Gathers a one-line snapshot of the process's memory from Debug.MemoryInfo, the Java runtime and
 * the native heap, and sends it through DebugLog.log; it does nothing while debug logging is off.
 * Figures are grouped into dalvik and native sections, plus a total section from KitKat on, with
 * each entry followed by a comma.
 */
package com.renralia.companion.common;

import android.os.Build;
import android.os.Debug;

public class MemoryMonitor {

    public static void logMemoryInfo() {
        // Checked before gathering so the stats calls cost nothing when logging is disabled.
        if (!DebugLog.enabled) {
            return;
        }

        StringBuilder builder = new StringBuilder();
        Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memInfo);
        builder.append("MemoryInfo{");

        builder.append("dalvik{");
        // The per-heap MemoryInfo fields are in kilobytes and are appended raw, unlike the Runtime
        // values beside them, which formatBytes turns into megabytes.
        builder.append("dalvikPss:").append(memInfo.dalvikPss).append(",");
        builder.append("dalvikPrivateDirty:").append(memInfo.dalvikPrivateDirty).append(",");
        builder.append("dalvikSharedDirty:").append(memInfo.dalvikSharedDirty).append(",");

        builder.append("maxMemory:").append(formatBytes(Runtime.getRuntime().maxMemory())).append(",");
        builder.append("freeMemory:").append(formatBytes(Runtime.getRuntime().freeMemory())).append(",");
        builder.append("totalMemory:").append(formatBytes(Runtime.getRuntime().totalMemory())).append(",");

        builder.append("}");

        builder.append(", native{");
        builder.append("nativePss:").append(memInfo.nativePss).append(",");
        builder.append("nativePrivateDirty:").append(memInfo.nativePrivateDirty).append(",");
        builder.append("nativeSharedDirty:").append(memInfo.nativeSharedDirty).append(",");

        builder.append("nativeHeapSize:").append(formatBytes(Debug.getNativeHeapSize())).append(",");
        builder.append("nativeHeapAllocatedSize:").append(formatBytes(Debug.getNativeHeapAllocatedSize())).append(",");
        builder.append("nativeHeapFreeSize:").append(formatBytes(Debug.getNativeHeapFreeSize())).append(",");
        builder.append("}");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            builder.append(", total{");
            // The getTotal values are also in kilobytes, so they are scaled by 1024 into bytes
            // before formatBytes; these getters need API 19.
            builder.append("totalPrivateClean:").append(formatBytes(memInfo.getTotalPrivateClean() * 1024L)).append(",");
            builder.append("totalPrivateDirty:").append(formatBytes(memInfo.getTotalPrivateDirty() * 1024L)).append(",");
            builder.append("totalPss:").append(formatBytes(memInfo.getTotalPss() * 1024L)).append(",");
            builder.append("totalSharedClean:").append(formatBytes(memInfo.getTotalSharedClean() * 1024L)).append(",");
            builder.append("totalSharedDirty:").append(formatBytes(memInfo.getTotalSharedDirty() * 1024L)).append(",");
            builder.append("totalSwappablePss:").append(formatBytes(memInfo.getTotalSwappablePss() * 1024L)).append(",");
            builder.append("}");
        }


        builder.append("}");

        DebugLog.log(builder.toString());
    }

    private static String formatBytes(long bytes) {
        // Floating-point megabytes with no rounding, e.g. 1572864 bytes gives 1.5M and 268435456
        // gives 256.0M.
        return (bytes / 1024.0 / 1024.0) + "M";
    }
}
