/* Stand-in for the cloud client library (not in this repo): the files of a folder with their sizes and MD5 sums. */
package com.ht.serverservice.apiv2.param.filestree;

import com.ht.serverservice.apiv2.param.Apiv2Exception;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Stream;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Persister;

@Root(name = "FilesTree")
public class FilesTree {
    private static final String FILENAME = ".filetree";

    @Attribute(name = "build", required = false)
    private String mBuild;
    @Element(name = "AbsolutePath", required = false)
    private String mAbsolutePath;
    @ElementList(name = "Files", required = false)
    private List<FileXml> mFiles = new ArrayList<>();

    public FilesTree() {
    }

    public FilesTree(String build, String absolutePath, List<FileXml> files) {
        mBuild = build;
        mAbsolutePath = absolutePath;
        mFiles = new ArrayList<>(files);
    }

    /** Walks the folder; the absolute path is the folder's URL, and files named in excluded are left out. */
    public static FilesTree createFromRootPath(String build, String rootPath, List<String> excluded) throws IOException {
        Path root = Path.of(rootPath);
        List<FileXml> files = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(root)) {
            for (Path path : (Iterable<Path>) walk.filter(Files::isRegularFile).sorted()::iterator) {
                String relative = root.relativize(path).toString().replace(File.separatorChar, '/');
                if (excluded == null || !excluded.contains(relative))
                    files.add(new FileXml(relative, Files.size(path), md5(path)));
            }
        }
        return new FilesTree(build, root.toUri().toString(), files);
    }

    public static String md5(Path path) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            try (InputStream in = new DigestInputStream(Files.newInputStream(path), digest)) {
                in.transferTo(OutputStream.nullOutputStream());
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    public String getBuild() {
        return mBuild;
    }

    public String getXmlAbsolutePath() {
        return mAbsolutePath;
    }

    public List<FileXml> getXmlFilesList() {
        return mFiles;
    }

    public String toXml() throws Apiv2Exception {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            new Persister().write(this, out);
            return out.toString(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new Apiv2Exception(Apiv2Exception.Type.IO);
        }
    }

    public static FilesTree fromXml(String xml) throws Apiv2Exception {
        try {
            return new Persister().read(FilesTree.class, xml);
        } catch (Exception e) {
            throw new Apiv2Exception(Apiv2Exception.Type.IO);
        }
    }

    public static void saveToFile(String path, String xml) throws IOException {
        Files.createDirectories(Path.of(path));
        Files.writeString(Path.of(path, FILENAME), xml, StandardCharsets.UTF_8);
    }

    public static FilesTree readFromFile(String path) throws Apiv2Exception {
        try {
            return fromXml(Files.readString(Path.of(path, FILENAME), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new Apiv2Exception(Apiv2Exception.Type.IO);
        }
    }
}
