/*
 * Reads and writes the terminal's settings file as plain INI text. Each getter or loader parses
 * the whole file afresh with read. Each save re-reads the file, replaces one section and writes
 * every section back, so the comm and log saves can run in either order without losing each
 * other's values. The log section goes into LogSetting's static state rather than into a returned
 * object.
 */
package com.melleto.poslinklib.config;

import android.util.Log;

import com.pax.poslink.CommSetting;
import com.pax.poslink.LogSetting;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The terminal settings file (setting.ini) in plain INI form: a [COMMSETTING] section for how the
 * terminal is reached and a [LOGSETTING] section for the log options. Writing one section keeps the
 * file's other sections.
 */
public final class SettingINI {
    private static final String TAG = "SettingINI";
    /**
     * Section names must match the text inside the brackets exactly, case included.
     */
    private static final String COMM = "COMMSETTING";
    private static final String LOG = "LOGSETTING";

    private SettingINI() {
    }

    /** The comm section as a CommSetting; CommSetting's defaults where the file or a key is missing. */
    public static CommSetting getCommSettingFromFile(String path) {
        // A file without a COMMSETTING section returns this defaults object unchanged, never null.
        CommSetting setting = new CommSetting();
        Map<String, String> section = read(path).get(COMM);
        if (section != null) {
            if (section.containsKey("CommType")) setting.setType(section.get("CommType"));
            if (section.containsKey("TimeOut")) setting.setTimeOut(section.get("TimeOut"));
            if (section.containsKey("DestIP")) setting.setDestIP(section.get("DestIP"));
            if (section.containsKey("DestPort")) setting.setDestPort(section.get("DestPort"));
            // Boolean.parseBoolean accepts "true" in any case. Any other value, such as "yes",
            // turns the proxy off.
            if (section.containsKey("EnableProxy")) setting.setEnableProxy(Boolean.parseBoolean(section.get("EnableProxy")));
        }
        return setting;
    }

    public static boolean saveCommSettingToFile(String path, CommSetting setting) {
        Map<String, String> section = new LinkedHashMap<>();
        section.put("CommType", setting.getType());
        section.put("TimeOut", setting.getTimeOut());
        section.put("DestIP", setting.getDestIP());
        section.put("DestPort", setting.getDestPort());
        section.put("EnableProxy", String.valueOf(setting.isEnableProxy()));
        return writeSection(path, COMM, section);
    }

    /** Loads the log section into LogSetting; false when the file has none. */
    public static boolean loadSettingFromFile(String path) {
        Map<String, String> section = read(path).get(LOG);
        if (section == null) {
            return false;
        }
        if (section.containsKey("LogMode")) LogSetting.setLogMode(Boolean.parseBoolean(section.get("LogMode")));
        // valueOf needs the exact enum name. An unknown level throws IllegalArgumentException, by
        // which time LogMode may already have been set.
        if (section.containsKey("Level")) LogSetting.setLevel(LogSetting.LOGLEVEL.valueOf(section.get("Level")));
        if (section.containsKey("OutputPath")) LogSetting.setOutputPath(section.get("OutputPath"));
        return true;
    }

    public static boolean saveLogSettingToFile(String path) {
        Map<String, String> section = new LinkedHashMap<>();
        section.put("LogMode", String.valueOf(LogSetting.isLogMode()));
        // These values come from LogSetting's current static state, so the file gets whatever
        // logging options are in force at save time.
        section.put("Level", LogSetting.getLevel().name());
        section.put("OutputPath", LogSetting.getOutputPath());
        return writeSection(path, LOG, section);
    }

    /** The file's sections in order, each with its keys in order; empty when the file is missing. */
    private static Map<String, Map<String, String>> read(String path) {
        Map<String, Map<String, String>> sections = new LinkedHashMap<>();
        File file = new File(path);
        if (!file.exists()) {
            return sections;
        }
        try {
            Map<String, String> current = null;
            // readAllLines reads the whole file before the loop runs. A read failure, including
            // bytes that are not valid UTF-8, therefore leaves sections empty.
            for (String raw : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String line = raw.trim();
                if (line.startsWith("[") && line.endsWith("]")) {
                    current = new LinkedHashMap<>();
                    // A repeated section name replaces the earlier keys but keeps the first
                    // position, because LinkedHashMap keeps the original order when a key is
                    // re-inserted.
                    sections.put(line.substring(1, line.length() - 1).trim(), current);
                } else if (current != null && line.contains("=") && !line.startsWith(";")) {
                    // Lines before the first section and lines starting with ";" are skipped. The
                    // split is at the first "=", so "Note=a=b" gives key "Note" and value "a=b".
                    int eq = line.indexOf('=');
                    current.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "read " + path, e);
        }
        return sections;
    }

    private static boolean writeSection(String path, String name, Map<String, String> section) {
        // The rewrite is built only from the parsed sections. Comment lines, blank lines and keys
        // before the first section are not written back, and a new section goes after the existing
        // ones.
        Map<String, Map<String, String>> sections = read(path);
        sections.put(name, section);
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, Map<String, String>> s : sections.entrySet()) {
            text.append('[').append(s.getKey()).append("]\n");
            for (Map.Entry<String, String> e : s.getValue().entrySet()) {
                text.append(e.getKey()).append('=').append(e.getValue()).append('\n');
            }
            text.append('\n');
        }
        try {
            Files.write(new File(path).toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            Log.e(TAG, "write " + path, e);
            return false;
        }
    }
}
