/*
 * Packs a directory tree into a zip archive and unpacks such an archive into a directory. pack
 * walks the tree recursively through addEntry, writing one entry per regular file, named by its
 * path relative to the starting directory. It skips the archive itself when the archive lies
 * inside that tree. unpack reads entries in order through extractEntries, which checks that each
 * target path stays under the destination. It then creates directories or hands file entries to
 * extractFile to copy their bytes.
 */
package com.daldatix.io;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZipUtils {
    private static final Logger logger = LoggerFactory.getLogger(ZipUtils.class);

    /**
     * An existing file at zipFile is overwritten, since FileOutputStream opens it for writing from
     * the start.
     */
    public static void pack(final Path dir, final Path zipFile) throws IOException {
        logger.debug("zipping directory: " + dir + " to pack: " + zipFile);
        ZipOutputStream zip = null;
        try {
            zip = new ZipOutputStream(new FileOutputStream(zipFile.toFile()));
            addEntry(zip, dir, zipFile, dir);
            // Closing writes the archive's end, so its errors reach the caller; the quiet close
            // below only releases the file after an earlier error.
            zip.close();
        } finally {
            IOUtils.closeQuietly(zip);
        }

    }

    /**
     * startDir stays fixed through the recursion so every entry name is relative to it; for
     * example, dir /a and file /a/b/c.txt give the entry b/c.txt.
     */
    private static void addEntry(final ZipOutputStream zip, final Path startDir, final Path zipFile, final Path file) throws IOException {
        if (Files.isDirectory(file)) {
            final DirectoryStream<Path> children = Files.newDirectoryStream(file);
            for (final Path child : children) {
                addEntry(zip, startDir, zipFile, child);
            }
            children.close();
        } else if (!file.equals(zipFile)) {
            // The branch above leaves out the archive file, so writing the zip into the directory
            // being packed does not add the archive to itself.
            logger.debug("adding to pack: " + zipFile + " file: " + file);
            final ZipEntry ze = new ZipEntry(startDir.relativize(file).toString());
            // putNextEntry must come before the copy and closeEntry after it, so the file's bytes
            // land in this entry.
            zip.putNextEntry(ze);
            Files.copy(file, zip);
            zip.closeEntry();
        }
    }

    public static void unpack(Path source, Path destination) throws IOException {
        logger.debug("unzipping directory: " + source + " to: " + destination);
        ZipInputStream inputStream = null;
        try {
            inputStream = new ZipInputStream(new FileInputStream(source.toFile()));
            extractEntries(inputStream, destination);
        } finally {
            IOUtils.closeQuietly(inputStream);
        }

    }

    private static void extractEntries(ZipInputStream inputStream, Path destination) throws IOException {
        // The root is normalized once so the check below compares each entry's resolved path
        // against it; a name such as ../x resolves outside the root and is rejected.
        Path destinationRoot = destination.toAbsolutePath().normalize();
        ZipEntry zipEntry = inputStream.getNextEntry();
        while (zipEntry != null) {
            File entryFile = Paths.get(destination.toString(), zipEntry.getName()).toFile();
            // Reject entries that would be written outside the destination directory.
            if (!entryFile.toPath().toAbsolutePath().normalize().startsWith(destinationRoot)) {
                throw new IOException("Zip entry is outside of the target directory: " + zipEntry.getName());
            }
            if (zipEntry.isDirectory()) {
                entryFile.mkdirs();
            } else {
                // pack writes no directory entries, so the parent directories are created here.
                entryFile.getParentFile().mkdirs();
                extractFile(inputStream, entryFile);
            }

            inputStream.closeEntry();
            zipEntry = inputStream.getNextEntry();
        }

    }

    private static void extractFile(ZipInputStream zipIn, File entryFile) throws IOException {
        byte[] buffer = new byte[4069];
        BufferedOutputStream outputStream = null;
        try {
            outputStream = new BufferedOutputStream(new FileOutputStream(entryFile));
            int read = 0;
            // read returns -1 at the end of the current entry, not of the whole archive, so only
            // this entry's bytes are written.
            while ((read = zipIn.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            // Closing writes the buffered end of the file, so its errors reach the caller.
            outputStream.close();
        } finally {
            IOUtils.closeQuietly(outputStream);
        }
    }

}
