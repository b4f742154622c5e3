/*
 * Reads the Windows registry through the reg query command, which every Windows has.
 */
package com.ht.windows.tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;

public class Registry {
    public static final int HKEY_CURRENT_USER = 0x80000001;
    public static final int HKEY_LOCAL_MACHINE = 0x80000002;

    /**
     * @return the value's data, or null when the key or the value does not exist
     * @throws InvocationTargetException when reg cannot be run
     */
    public static String readString(int hkey, String key, String valueName) throws IllegalAccessException, InvocationTargetException {
        String root = switch (hkey) {
            case HKEY_CURRENT_USER -> "HKCU";
            case HKEY_LOCAL_MACHINE -> "HKLM";
            default -> throw new IllegalArgumentException("hkey=" + hkey);
        };
        try {
            Process process = new ProcessBuilder("reg", "query", root + "\\" + key, "/v", valueName).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // A value line reads: "    <name>    REG_SZ    <data>"
                    String[] parts = line.trim().split("\\s{4,}", 3);
                    if (parts.length >= 2 && parts[0].equals(valueName) && parts[1].startsWith("REG_"))
                        return parts.length == 3 ? parts[2] : "";
                }
            }
            return null;
        } catch (IOException e) {
            throw new InvocationTargetException(e);
        }
    }
}
