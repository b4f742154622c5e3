/*
 * Reads a global debug flag once, at class load, from a ".properties" file two directories above
 * the code-source location of Distribution. print writes developer log lines only while that flag
 * is true.
 */
package com.ht.tools.debugtool;

import com.ht.tools.Distribution;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.Properties;

public class DebugTool {
    public static boolean DEBUG = false;

    static {
        try {
            // URL-decoding turns escapes such as %20 back into real path characters before the
            // parent directories are taken.
            File directory = new File(URLDecoder.decode(Distribution.class.getProtectionDomain().getCodeSource().getLocation().getPath(), "utf-8")).getParentFile().getParentFile();
            Properties prop = new Properties();
            try (FileInputStream in = new FileInputStream(new File(directory.getPath() + "/.properties"))) {
                prop.load(in);
            }
            // parseBoolean yields false for a missing key or any value other than "true", ignoring
            // case.
            DEBUG = Boolean.parseBoolean(prop.getProperty("debug"));
        } catch (IOException e){
            //No readable properties file: debug stays disabled
        }

        System.out.println("DEVELOPPER DEBUG VALUE: " + DEBUG);
    }

    public static void print(Object object, String text) {
        if(DEBUG) {
            System.out.println("DEVELOPER LOG: " + object.getClass().getSimpleName() + ":" + text);
        }
    }
}
