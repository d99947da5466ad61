package io.raldelor.bimmerlink.asyncTasks;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

// Unpacks the gzip'd data files shipped under assets/dat (*.enc).
public class FileDecompression {

    public static byte[] decompress(InputStream input) throws FileDecompressionException {
        try (GZIPInputStream gzip = new GZIPInputStream(input)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = gzip.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        } catch (IOException e) {
            throw new FileDecompressionException(e.getMessage());
        }
    }

    public static class FileDecompressionException extends Exception {
        public FileDecompressionException(String message) {
            super(message);
        }
    }
}
