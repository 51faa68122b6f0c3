/*
 * Builds a tar archive, gzip-compressed when asked, on top of a stream the caller supplies. The
 * constructor chains tar over optional gzip over a 10 MiB buffer, and every add method writes
 * entries through the shared tOut. Entries can come from a string staged in a temporary file, from
 * a file or directory tree, from a tree with repeated entry names skipped, or from an existing
 * file stored whole as one entry. All add calls must come after construction and before close,
 * which finishes the archive and closes the chain.
 */
package com.ixvedex.packaging.tools;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.io.FileUtils;

public class TarArchiveOutput implements Closeable {
    public BufferedOutputStream bOut = null;
    public GzipCompressorOutputStream gzOut = null;
    public TarArchiveOutputStream tOut = null;
    /**
     * Set once in the constructor; when it is false gzOut stays null, so close must not touch it.
     */
    private boolean isZipped;

    // Passes writes through while keeping a copy of everything written in memory.
    public class DrainableOutputStream extends FilterOutputStream {
        /**
         * Grows without limit and holds every byte written since construction; toByteArray returns
         * a copy of it.
         */
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        public DrainableOutputStream(OutputStream out) { super(out); }

        @Override
        public void write(byte[] b) throws IOException {
            buffer.write(b);
            out.write(b);
        }

        /**
         * Writes go straight to out rather than through super. FilterOutputStream would loop byte
         * by byte into the overridden write(int), and that would record the data in buffer twice.
         */
        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            buffer.write(b, off, len);
            out.write(b, off, len);
        }

        @Override
        public void write(int b) throws IOException {
            buffer.write(b);
            super.write(b);
        }

        public byte[] toByteArray() {
            return buffer.toByteArray();
        }
    }

    /**
     * When zip is true, tar goes on gzip, which goes on a 10 MiB (10,485,760-byte) buffer;
     * otherwise tar goes directly on the buffer. POSIX long-file mode stores entry names over 100
     * characters through PAX headers instead of failing.
     */
    public TarArchiveOutput(OutputStream oStream, boolean zip) throws IOException {
        this.isZipped = zip;
        if(isZipped) {
            try {
                bOut = new BufferedOutputStream(oStream, 10 * 1024 * 1024);
                gzOut = new GzipCompressorOutputStream(bOut);
                tOut = new TarArchiveOutputStream(gzOut);
                tOut.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
            } catch (IOException ex) {
                gzOut.close();
                bOut.close();
                throw new IOException("Error initializing TarArchiveOutput");
            }
        } else {
            try {
                bOut = new BufferedOutputStream(oStream, 10 * 1024 * 1024);
                tOut = new TarArchiveOutputStream(bOut);
                tOut.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
            } catch (Exception ex) {
                bOut.close();
                throw new IOException("Error initializing TarArchiveOutput");
            }
        }
    }

    /**
     * Stages content in a file named path under localPrefix so the entry takes its size and
     * attributes from a real file, stores it as base + path, then deletes the staged file in
     * finally. Only the last level of localPrefix is created. Example: localPrefix "tmp", base
     * "pkg/" and path "meta.json" stage tmp/meta.json and write the entry pkg/meta.json.
     */
    public void writeFileContentToOutput(String path, String base, String content, String localPrefix) throws IOException{
        File f = null;
        FileInputStream fis = null;
        try {
            File localDirectory = new File(localPrefix);
            if(!localDirectory.exists()){
                localDirectory.mkdir();
            }
            f = new File(localPrefix + "/" + path);
            // path is reassigned only after f is built, so the staged file uses the relative name
            // without base.
            path = base + path;

            f.createNewFile();
            FileUtils.writeStringToFile(f,content);
            TarArchiveEntry tarEntry = new TarArchiveEntry(f, path);
            tOut.putArchiveEntry(tarEntry);

            fis = new FileInputStream(f);
            IOUtils.copy(fis, tOut);
            tOut.closeArchiveEntry();

        } catch(Exception ex) {
            // Any failure is rethrown as an IOException that carries the original exception as its
            // cause.
            ex.printStackTrace();
            throw new IOException(ex);
        } finally {
            try {
                if(f != null) {
                    f.delete();
                }
            } catch(Exception ex) {ex.printStackTrace();}

            try {
                if(fis != null) {
                    fis.close();
                }
            } catch(Exception ex) {ex.printStackTrace();}
        }
    }

    /**
     * Adds path and, for a directory, every descendant, naming each entry base plus the file's own
     * name. A trailing slash is added to base when missing, so "pkg" and "pkg/" behave alike:
     * /data/docs holding a.txt gives entries named from pkg/docs and pkg/docs/a.txt.
     */
    public void addFileToOutput(String path, String base) throws IOException {
        File f = new File(path);
        if(!base.endsWith("/")){base+="/";}
        TarArchiveEntry tarEntry;

        path = base + f.getName();
        tarEntry = new TarArchiveEntry(f, path);
        tOut.putArchiveEntry(tarEntry);
        if(f.isFile()){

            try(FileInputStream fis = new FileInputStream(f)){
            IOUtils.copy(fis, tOut);
            }
            tOut.closeArchiveEntry();
        } else {
            // The directory's own entry must be closed before recursing, because tar entries
            // cannot nest and each child opens its own.
            tOut.closeArchiveEntry();

            // listFiles returns null for an unreadable directory; in that case only the directory
            // entry is written.
            File[] children = f.listFiles();
            if(children != null) {
                for (File child : children) {
                    addFileToOutput(child.getAbsolutePath(), path+"/");
                }
            }
        }
    }

    // Adds only regular files, skipping entry names already recorded in alreadyAdded.
    public void addFileToOutputNoDups(String path, String base, Set<String> alreadyAdded) throws IOException {
        File f = new File(path);
        if(!base.endsWith("/")){base+="/";}
        TarArchiveEntry tarEntry;

        path = base + f.getName();
        // Directories get no entry of their own here, so an empty directory leaves nothing in the
        // archive.
        if(f.isFile()){
            // The key is the full entry name. The set is updated only after the entry is written,
            // so across calls the caller's set lists exactly what reached the archive.
            if(!alreadyAdded.contains(path)) {
                tarEntry = new TarArchiveEntry(f, path);
                tOut.putArchiveEntry(tarEntry);
                try (FileInputStream fis = new FileInputStream(f)){
                    IOUtils.copy(fis, tOut);
                }
                tOut.closeArchiveEntry();
                alreadyAdded.add(path);
            } else {
                System.out.println("File already added, skipping" + path);
            }
        } else {
            File[] children = f.listFiles();
            if(children != null) {
                for (File child : children) {
                    addFileToOutputNoDups(child.getAbsolutePath(), path + "/", alreadyAdded);
                }
            }
        }
    }

    /**
     * Stores a file as one opaque entry named base + file name, with no separator inserted, so
     * base must end with "/" to place it in a directory. A missing file is skipped without error.
     */
    public void addTarToOutput(File tar, String base) throws IOException {
        String path = base + tar.getName();
        long fileSize = tar.length();

        try {
            if(!tar.exists()) {
                return;
            }
            try (FileInputStream is = new FileInputStream(tar)){

            TarArchiveEntry tarEntry = new TarArchiveEntry(path);
            // The entry is built from a name only, so its size must be set before putArchiveEntry;
            // otherwise the copied bytes would exceed a zero size and be rejected.
            tarEntry.setSize(fileSize);

            tOut.putArchiveEntry(tarEntry);
            IOUtils.copy(is, tOut);
            tOut.closeArchiveEntry();
            }
        } catch(Exception ex) {
            ex.printStackTrace();
            throw new IOException(ex.getMessage());
        }
    }

    /**
     * Closes tar, then gzip, then the buffer, each in its own try so one failure does not stop the
     * rest. Closing tOut writes the end-of-archive records the archive needs.
     */
    @Override
    public void close() {
        System.out.println("closing...");
        try {
            tOut.close();
        } catch(IOException ex) {
            System.out.println("Could not finish the archive: " + ex.getMessage());
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        try {
            if(isZipped) {
                gzOut.close();
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        try {
            bOut.close();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
