/*
 * Probes device hardware. Acoustic echo canceller support is looked up once through reflection and
 * cached. getCpuInfo builds a single CpuInfo under the class lock and fills its processor flag,
 * core count and maximum frequency from /proc and /sys files. Each getter reads the file while its
 * field is still -1 and returns the stored field after refresh has set it. The current frequency
 * is read fresh on every call.
 */
package com.ixlavio.android.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.regex.Pattern;

public class HwDeviceUtils {

    private static final String TAG = "HwDeviceUtils";

    /**
     * Slot 0 records whether the test has run; slot 1 holds its result.
     */
    private static boolean[] is_aec_supported = new boolean[2];

    static {
        is_aec_supported[1] = false;
        is_aec_supported[0] = false;
    }

    private static CpuInfo cpuInfo = null;

    public static boolean is_aec_supported() {
        if (!is_aec_supported[0]) {
            is_aec_supported[0] = true;
            is_aec_supported[1] = test_aec_supported();
        }
        return is_aec_supported[1];
    }

    private static boolean test_aec_supported() {
        boolean ret = false;
        try {
            // Reflection avoids a hard dependency on the AudioFX class; if the class or method is
            // missing, the exception is printed and false is returned.
            Class echoCancelerClass = Class.forName("android.media.audiofx.AcousticEchoCanceler");
            if (echoCancelerClass != null) {
                Method isAvailableMethod = echoCancelerClass.getMethod("isAvailable", (Class[]) null);
                if (isAvailableMethod != null) {
                    // isAvailable is static, so it is invoked with a null receiver.
                    ret = (Boolean)isAvailableMethod.invoke(null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * The class lock ensures concurrent first callers share one instance, which refresh fills only
     * once.
     */
    public static synchronized CpuInfo getCpuInfo(){
        if (null == cpuInfo){
            cpuInfo = new CpuInfo();
            cpuInfo.refresh();
        }
        return cpuInfo;
    }

    public static class CpuInfo {

        /* -1 - unresolved yet; 1 - false; 0 - true */
        private int processorFlag = -1;

        private int coreCount = -1;

        private int maxFrequency = -1;

        CpuInfo(){
        }

        /**
         * Called while every field is -1, so each getter reads from the file system and its result
         * is stored; on a later call the getters return those stored values instead of re-reading.
         */
        public void refresh(){
            try {
                this.processorFlag = checkProcessorInfo() ? 0 : 1;
                this.coreCount = getCoreCount();
                this.maxFrequency = getMaxFrequency();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * While unresolved, it reads the first line of /proc/cpuinfo that mentions "processor";
         * any read failure gives false.
         */
        public boolean checkProcessorInfo() {
            if (this.processorFlag == -1){
                try {
                    String r = readFileLine("/proc/cpuinfo", "processor");
                    return r != null && r.toLowerCase().contains("");
                } catch (Exception ignored) {
                    return false;
                }
            } else {
                return this.processorFlag == 0;
            }
        }

        public int getCoreCount() {
            if (this.coreCount == -1){
                try {
                    // Pattern.matches needs the whole name to match, so cpu0 and cpu12 count but
                    // cpufreq and cpuidle do not.
                    class CpuDirFilter implements FileFilter {
                        @Override
                        public boolean accept(File pathname) {
                            return Pattern.matches("cpu[0-9]+", pathname.getName());
                        }
                    }

                    File dir = new File("/sys/devices/system/cpu/");
                    File[] files = dir.listFiles(new CpuDirFilter());

                    // listFiles returns null if the directory can't be listed; the resulting
                    // exception is caught, and the count falls back to 1.
                    return files.length;
                } catch (Exception e) {
                    return 1;
                }
            } else {
                return this.coreCount;
            }
        }

        public int getMaxFrequency() {
            if (this.maxFrequency == -1){
                try {
                    String r = readFileLine("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", null);
                    // The file holds a plain integer; a missing line or a parse failure yields 0.
                    return r != null ? Integer.parseInt(r) : 0;
                } catch (Exception ignored) {
                    return 0;
                }
            } else {
                return this.maxFrequency;
            }
        }

        public int getCurrentFrequency() {
            try {
                String r = readFileLine("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq", null);
                return r != null ? Integer.parseInt(r) : 0;
            } catch (Exception ignored) {
                return 0;
            }
        }

        /*
         * With a key: returns the first line containing the key, or null.
         * Without a key: returns the first line of the file.
         */
        private static String readFileLine(String filePath, String key) {
            // In key mode the loop keeps reading until a line matches (case-insensitive) or the
            // file ends; without a key it reads a single line.
            final boolean isInKeyMode = key != null;
            String line = new String();
            boolean success = true;
            try {
                BufferedReader reader;
                try {
                    reader = new BufferedReader(new FileReader(filePath));
                    do {
                        line = reader.readLine();
                        if (line == null) {
                            success = false;
                            break;
                        }
                        if (isInKeyMode && line.toLowerCase().contains(key.toLowerCase())) {
                            break;
                        }
                    } while (isInKeyMode);
                } catch (IOException e) {
                    success = false;
                    // success is cleared before the rethrow, so after the outer catch logs the
                    // error, key mode returns null.
                    throw e;
                }
                reader.close();
            } catch (FileNotFoundException e) {
                Log.ERROR(TAG, "FileNotFoundException " + e.toString());
            } catch (IOException e) {
                Log.ERROR(TAG, "IOException " + e.toString());
            }
            // Without a key, a failed open returns the line's initial value unchanged; the
            // callers' parseInt then throws and they return 0.
            return (isInKeyMode && !success) ? null : line;
        }
    }
}
