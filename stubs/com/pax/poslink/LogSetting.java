/* Stand-in for the PAX POSLink SDK's LogSetting: the process-wide log options (mode, level, output path). */
package com.pax.poslink;

public class LogSetting {
    public enum LOGLEVEL { ERROR, DEBUG }

    private static boolean logMode;
    private static LOGLEVEL level = LOGLEVEL.ERROR;
    private static String outputPath = "";

    public static boolean isLogMode() { return logMode; }

    public static void setLogMode(boolean mode) { logMode = mode; }

    public static LOGLEVEL getLevel() { return level; }

    public static void setLevel(LOGLEVEL logLevel) { level = logLevel; }

    public static String getOutputPath() { return outputPath; }

    public static void setOutputPath(String path) { outputPath = path; }
}
