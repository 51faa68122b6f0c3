/*
 * Static helpers for local files: a recursive file listing, gunzipping a stream into a file,
 * dumping an in-memory buffer to disk, reading UTF-8 text, and MD5 hex digests of a stream or a
 * file. The methods are independent and share no state.
 */
package com.ixvedex.packaging.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;

public class FileUtils {

    /**
     * Walks depth-first and returns regular files only. folder must be an existing readable
     * directory, because listFiles otherwise returns null and the loop throws.
     */
    public static List<File> search(File folder){
        List<File> res = new ArrayList<>();
        for(File f : folder.listFiles()){
            if(f.isDirectory()) {
                res.addAll(search(f));
            }
            if(f.isFile()) {
                res.add(f);
            }
        }
        return res;
    }

    /**
     * Decompresses the whole gzip stream into outputFile. out is closed in finally, so the file
     * handle is released even when decompression fails partway.
     */
    public static void unZip(InputStream stream, File outputFile) throws IOException {
        FileOutputStream out = null;
        try {
            try (GZIPInputStream in = new GZIPInputStream(stream)) {
                out = new FileOutputStream(outputFile);
                IOUtils.copy(in, out);
            }
        } catch(IOException ex) {
            System.out.println("Could not unzip tar file.");
            throw ex;
        } finally {
            if(out != null) {
                out.close();
            }
        }
    }

    /**
     * On failure the partly written dataFile is deleted, so no truncated file is left behind.
     */
    public static void extractFile(ByteArrayOutputStream byteStream, File dataFile) throws IOException{
        try {
            try (FileOutputStream fileOutStream = new FileOutputStream(dataFile)){
                byteStream.writeTo(fileOutStream);
            }

        } catch(Exception ex) {
            dataFile.delete();
            System.out.println(ex.getMessage());
            throw new IOException(ex.getMessage());
        }
    }

    /**
     * Reads the stream to its end and returns a 32-character lowercase hex MD5; the stream is left
     * open.
     */
    public static String getFileChecksum(InputStream stream) throws IOException {
        return DigestUtils.md5Hex(stream);
    }

    public static String readFile(String path) throws IOException {
        byte[] encoded = Files.readAllBytes(Paths.get(path));
        return new String(encoded, StandardCharsets.UTF_8);
    }

    /**
     * Gives the same digest as getFileChecksum, but opens and closes the file itself.
     */
    public static String calculateMD5Hash(File file) throws IOException {
        try(InputStream is = Files.newInputStream(Paths.get(file.toString()))) {
            String md5Hex = DigestUtils.md5Hex(is);
            System.out.println("Calculated md5Hex: " + md5Hex + " for file: " + file.getName());
            return md5Hex;
        }
    }
}
