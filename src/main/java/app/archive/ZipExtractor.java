package app.archive;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks a zip file into a directory, keeping the entry paths below it. Errors are thrown so that
 * AppHelper's strict variants can pass them on and the others can turn them into false.
 */
public class ZipExtractor {
    private final String zipPath;
    private final String destDir;
    private boolean overwrite = true;

    public ZipExtractor(String zipPath, String destDir) {
        this.zipPath = zipPath;
        this.destDir = destDir;
    }

    /**
     * With false, a file that already exists under the destination keeps its content.
     */
    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    public void extractAll() throws IOException {
        extract(null);
    }

    /**
     * Extracts the one entry with this name; a name the archive lacks is an error, so the caller
     * does not take a missing file for a success.
     */
    public void extractEntry(String entryName) throws IOException {
        if (!extract(entryName)) {
            throw new FileNotFoundException(entryName + " not found in " + zipPath);
        }
    }

    private boolean extract(String onlyEntry) throws IOException {
        boolean found = false;
        ZipFile zipFile = new ZipFile(zipPath);
        try {
            String destRoot = new File(destDir).getCanonicalPath();
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (onlyEntry != null && !onlyEntry.equals(entry.getName())) {
                    continue;
                }
                found = true;
                File target = new File(destDir, entry.getName());
                String targetPath = target.getCanonicalPath();
                if (!targetPath.equals(destRoot) && !targetPath.startsWith(destRoot + File.separator)) {
                    throw new IOException(entry.getName() + " lies outside " + destDir);
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                if (target.exists() && !overwrite) {
                    continue;
                }
                File parent = target.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                InputStream in = zipFile.getInputStream(entry);
                OutputStream out = new FileOutputStream(target);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                    in.close();
                }
            }
        } finally {
            zipFile.close();
        }
        return found;
    }
}
