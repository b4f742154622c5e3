/* Stand-in for the cloud client library (not in this repo): a log of entries, saved as a text file. */
package com.ht.serverservice.report;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class Report implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<String> mEntries = new ArrayList<>();

    public void addEntry(String tag, String title, ReportStatus status, String message) {
        mEntries.add(tag + "\t" + title + "\t" + status + "\t" + String.valueOf(message).replace("\n", "\\n"));
    }

    public List<String> getEntries() {
        return mEntries;
    }

    public static Report readFromFile(String path, String fileName) throws IOException {
        Report report = new Report();
        report.mEntries.addAll(Files.readAllLines(new File(path, fileName).toPath(), StandardCharsets.UTF_8));
        return report;
    }

    public boolean saveToFile(String path, String fileName, boolean everyoneReadPerm, boolean everyoneExecPerm, boolean everyoneWritePerm) {
        try {
            File file = new File(path, fileName);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), mEntries, StandardCharsets.UTF_8);
            file.setReadable(everyoneReadPerm, false);
            file.setExecutable(everyoneExecPerm, false);
            file.setWritable(everyoneWritePerm, false);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
