/*
 * Helpers that turn byte arrays and input streams into text, and epoch-second timestamps into
 * hour:minute strings. streamToString chains streamToBytes into bytesToString, while toString
 * reads line by line instead and swallows its own errors.
 */
package ch.sydelin.tvplus.utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TextUtils {

    public static final String VOID_STRING = "";
    public static final char SPACE_CHAR = ' ';
    
    /**
     * Decodes as UTF-8; a null array, or a JVM lacking that charset, yields VOID_STRING instead of
     * throwing.
     */
    public static String bytesToString(byte[] bytes) {
        String s = VOID_STRING;
        try {
            s = bytes == null ? VOID_STRING : new String(bytes, "UTF8");
        } catch (UnsupportedEncodingException e) {}
        return s;
    }

    public static String streamToString(InputStream is) throws IOException {
        byte[] bytes = streamToBytes(is);
        return bytesToString(bytes);
    }

    /**
     * Copies byte by byte until read returns -1; the stream is left open for the caller to close.
     */
    public static byte[] streamToBytes(InputStream iStream) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int value;
        while ((value = iStream.read()) != -1) {
            baos.write(value);
        }
        return baos.toByteArray();
    }
    
    /**
     * Takes seconds, not milliseconds: 3600 becomes 3,600,000 ms, shown as 01:00 when the default
     * zone is UTC.
     */
    public static String getReadableT(long timestamp) {
        Date start = new Date(1000 * timestamp);
        SimpleDateFormat f = new SimpleDateFormat("HH:mm", Locale.getDefault());
        return f.format(start);
    }
    
    /**
     * Each line gets a newline appended, then trim strips the last one and any outer whitespace;
     * on any exception the text read so far is returned, and a null stream gives an empty result.
     */
    public static String toString(InputStream inputStream) {
        String string = "";
        StringBuilder outputBuilder = new StringBuilder();
        BufferedReader reader = null;
        try {
            if (null != inputStream) {
                reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                while (null != (string = reader.readLine())) {
                    outputBuilder.append(string).append('\n');
                }
            }
        } catch (Exception ex) {
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException ex) {
            }
        }
        return outputBuilder.toString().trim();
    }
}
