/*
 * Static helpers for the signing code. They read files, classpath resources, streams and URLs into
 * bytes, text or Properties, convert between hex and bytes, compute message digests, and write
 * trace lines when a constructor or method starts. Most read helpers either throw IOException or
 * log the error and return an empty or null result, while the digest methods wrap every failure in
 * SignerException. Callers of the trace helpers create an anonymous inner object, and its
 * enclosing constructor or method is the calling member, which supplies the name and parameter
 * types.
 */
package br.com.selranix.certisigner.util;

import br.com.selranix.certisigner.exceptions.SignerException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Utilities {

    private static Logger log = LoggerFactory.getLogger(Utilities.class);

    /**
     * The anonymous class created here reports this constructor as its enclosing member, which
     * gives the parameter types for the trace line. Any reflection error is ignored, so logging
     * can never make construction fail.
     */
    public Utilities() {

        try {

            if (log.isTraceEnabled()) {

                printLogConstructor(log, new Object(){}.getClass().getEnclosingConstructor().getParameterTypes());

            }

        } catch (Exception e) {}

    }

    /**
     * Reads the whole file into an array sized from file.length(). A single read may return fewer
     * bytes than asked for, so the loop moves offset forward until the array is full or read
     * returns -1.
     */
    public static byte[] getBytesFromFile(File file) throws IOException {

        InputStream is = new FileInputStream(file);

        long length = file.length();

        byte[] bytes = new byte[(int)length];

        int offset = 0;
        int numRead = 0;
        while (offset < bytes.length
                && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
            offset += numRead;
        }

        // Reaching end of stream before the array is full leaves offset short, for example when
        // the file shrank after its length was taken. This is reported as an IOException after the
        // stream is closed.
        if (offset < bytes.length) {
            is.close();
            throw new IOException("Could not completely read file " + file.getName());
        }

        is.close();
        return bytes;
    }

    /**
     * Returns every remaining byte of the stream and leaves the stream open, so the caller still
     * owns it and must close it.
     */
    public static byte[] getBytesFromIStream(InputStream is) throws IOException {

        int len;
        int size = 1024;
        byte[] buf;

        // For a ByteArrayInputStream, available() is the exact remaining count, so one read of
        // that size returns everything. Other streams are copied in 1024-byte chunks until read
        // returns -1.
        if (is instanceof ByteArrayInputStream) {
            size = is.available();
            buf = new byte[size];
            len = is.read(buf, 0, size);
        } else {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            buf = new byte[size];
            while ((len = is.read(buf, 0, size)) != -1) {
                bos.write(buf, 0, len);
            }

            buf = bos.toByteArray();
        }

        return buf;
    }

    /**
     * Joins the file's lines, and readLine drops the line terminators, so a file holding the lines
     * a and b comes back as ab. On an IOException the error is logged and whatever was read so far
     * is returned, possibly an empty string.
     */
    public static String readTextFromFile(String filePath) {

        StringBuilder data = new StringBuilder();
        String thisLine = "";

        try {
            BufferedReader breader = new BufferedReader(new FileReader(filePath));

            while((thisLine = breader.readLine()) != null) {
                data.append(thisLine);
            }

            breader.close();

        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }

        return data.toString();
    }

    /**
     * Class.getResourceAsStream resolves the name relative to the class's package unless it starts
     * with a slash, and a missing resource gives null.
     */
    public static InputStream getLocalInputStream(Class clazz, String file) {
        return clazz.getResourceAsStream(file);
    }

    public static String asHex(byte[] bytes) {

        if (log.isTraceEnabled()) {

            printLogMethod(log, new Object(){}.getClass().getEnclosingMethod());

        }

        StringBuffer strbuf = new StringBuffer(bytes.length * 2);

        int l;

        for (int i = 0; i < bytes.length; i++) {
            // Java bytes are signed, so adding 256 maps -1 to 255 and -128 to 128 before
            // formatting.
            l = (int) bytes[i];
            if (l < 0) {
                l += 256;
            }
            // Values below 16 get a leading zero so that every byte yields exactly two digits: 10
            // becomes 0a and 255 becomes ff.
            if (l < 0x10) {
                strbuf.append("0");
            }

            strbuf.append(Long.toString(l, 16));
        }

        return strbuf.toString();
    }

    /**
     * Parses pairs of hex digits into bytes and builds a String with the platform default charset.
     * Null or empty input returns null. Because the length is halved, an odd trailing digit is
     * ignored, and a pair that is not hex throws NumberFormatException.
     */
    public static String convertHexToStr(String hexString) {

        if (log.isTraceEnabled()) {

            printLogMethod(log, new Object(){}.getClass().getEnclosingMethod());

        }

        String ret = null;
        String hexPair = null;
        int charCode = 0;

        if (hexString != null && hexString.length() > 0) {

            byte[] bytes = new byte[hexString.length()/2];
            int cont = 0;

            for ( int i = 0; i < bytes.length; i++ ) {
                // substring reads cont before the compound assignment runs, so each step takes the
                // two characters from cont and leaves cont two places further on. For 4142 the
                // pairs are 41 and then 42, giving bytes 0x41 and 0x42.
                hexPair = hexString.substring(cont,cont+=2);
                charCode = Integer.parseInt(hexPair,16);
                bytes[i] = (byte)charCode;
            }

            ret = new String(bytes);

        }
        return ret;

    }

    /**
     * Any Throwable is logged rather than thrown. The Properties object is created before load, so
     * a missing resource, which makes load fail on a null stream, returns an empty Properties
     * rather than null.
     */
    public static Properties getProperties(Class clazz, String path) {

        if (log.isTraceEnabled()) {

            printLogMethod(log, new Object(){}.getClass().getEnclosingMethod());

        }

        Properties prop = null;

        try {
            InputStream in = clazz.getResourceAsStream(path);
            prop = new Properties();

            prop.load(in);
        } catch (Throwable e) {
            log.error(e.getMessage(), e);
        }

        return prop;

    }

    /**
     * Keeps the last space-separated word, then the text after its last dot. For example, class
     * java.lang.String becomes String, and text with no space and no dot comes back unchanged.
     */
    private static String shortName(String str) {

        String[] words = str.split(" ");

        str = words.length > 1? words[words.length-1]: words[0];

        return str.substring(str.lastIndexOf(".")+1);
    }

    public static String getFileName(String fullPath) {

        File file = new File(fullPath);

        return file.getName();

    }

    /**
     * Logs the shortened logger name followed by the simple names of the parameter types. Any
     * Throwable is swallowed, so a logging problem never reaches the caller.
     */
    public static void printLogConstructor(Logger log, Object[] parameterTypes) {
        try {

            if (log.isTraceEnabled()) {

                String param = "";

                if (parameterTypes.length == 0) {

                    log.trace("Starting constructor \"" + shortName(log.getName()) + "()\"");

                } else {

                    param = shortName(parameterTypes[0].toString());

                    for (int i = 1; i < parameterTypes.length; i++) {
                        param += ", " + shortName(parameterTypes[i].toString());
                    }

                    log.trace("Starting constructor \"" + shortName(log.getName()) + "(" + param + ")\"");

                }
            }

        } catch (Throwable e) {
            return;
        }
    }

    /**
     * Works like printLogConstructor but uses the method's own name and the canonical names of its
     * parameters. An array parameter keeps its brackets, so byte[] stays byte[] and
     * java.lang.String[] becomes String[].
     */
    public static void printLogMethod(Logger log, Method method) {
        try {

            if (log.isTraceEnabled()) {

                String param = "";

                if (method.getParameterTypes().length == 0) {

                    log.trace("Starting method \"" + method.getName() + "()\"" );

                } else {

                    param = shortName(method.getParameterTypes()[0].getCanonicalName());

                    for (int i = 1; i < method.getParameterTypes().length; i++) {
                        param += ", " + shortName(method.getParameterTypes()[i].getCanonicalName());
                    }

                    log.trace("Starting method \"" + method.getName() + "(" + param + ")\"");

                }
            }

        } catch (Throwable e) {
            return;
        }
    }

    /**
     * Fetches the body at the URL, treats it as URL-encoded Base64 text, and returns the decoded
     * bytes. Any failure is logged and the method returns null.
     */
    public static byte[] downloadFile(String siteURL) {

        byte[] fileInfo = null;

        try {

            URL url = new URL(siteURL);
            InputStream is = null;

            URLConnection urlCon = url.openConnection();
            is = urlCon.getInputStream();

            InputStream content = new BufferedInputStream(is);
            int nextChar = 0;
            String cont = "";

            while((nextChar = content.read()) != -1) {
                // Each byte read becomes one char with the same value, from 0 to 255.
                cont += (char) nextChar;
            }

            // URL decoding runs first, turning percent escapes back into characters and plus signs
            // into spaces, and the result is then Base64-decoded.
            fileInfo = Base64.decodeBase64(URLDecoder.decode(cont, "UTF-8"));

            if (content != null) {
                content.close();
            }

        } catch (Throwable e) {
            log.error(e.getMessage(), e);
            fileInfo = null;
        }

        return fileInfo;

    }

    /**
     * Hashes the file in 2048-byte chunks. A null file or an unknown algorithm raises
     * SignerException. An IOException is logged and also raises SignerException, so no digest of a
     * partly read file is returned.
     */
    public static byte[] calculateMessageDigest (File message, String algorithm) throws SignerException {

        if (log.isTraceEnabled()) {

            printLogMethod(log, new Object(){}.getClass().getEnclosingMethod());

        }

        byte[] buf = null;
        byte[] msgDigest = null;
        MessageDigest hash = null;

        if (message == null) {
            throw new SignerException(0, 0, 0, "File can't be null");
        } else {
            try {
                hash = MessageDigest.getInstance(algorithm);
                try {
                    FileInputStream fis = new FileInputStream(message);

                    buf = new byte[2048];
                    int len;
                    while ((len = fis.read(buf)) != -1) {
                        byte[] info = new byte[len];
                        // A short read fills only the first len bytes of buf, so those bytes are
                        // copied out to keep leftover bytes from the previous chunk out of the
                        // hash. If every read fills the buffer, a 5000-byte file is hashed as
                        // chunks of 2048, 2048 and 904 bytes.
                        if (len < buf.length) {
                            for (int i = 0; i < len; i++) {
                                info[i] = buf[i];
                            }
                            hash.update(info);
                        } else {
                            hash.update(buf);
                        }
                    }
                    fis.close();

                } catch (IOException e) {
                    log.error(e.getMessage());
                    throw new SignerException(0, 0, 0, "Error reading file. " + e.getLocalizedMessage());
                }

            } catch (NoSuchAlgorithmException e) {
                throw new SignerException(0, 0, 0, "NoSuchAlgorithm. " + e.getLocalizedMessage());
            }
            // digest() finishes the hash over all the chunks read, and reset() leaves the
            // MessageDigest cleared.
            msgDigest = hash.digest();
            hash.reset();
        }

        return msgDigest;
    }

    /**
     * Uses the same chunked hashing as the File overload, but reads from the caller's stream and
     * leaves it open. A null stream raises SignerException with the same message used for a null
     * file, and read errors also raise SignerException.
     */
    public static byte[] calculateMessageDigest (InputStream message, String algorithm) throws SignerException {

        if (log.isTraceEnabled()) {

            printLogMethod(log, new Object(){}.getClass().getEnclosingMethod());

        }

        byte[] buf = null;
        byte[] msgDigest = null;
        MessageDigest hash = null;

        if (message == null) {
            throw new SignerException(0, 0, 0, "File can't be null");
        } else {
            try {
                hash = MessageDigest.getInstance(algorithm);
                try {
                    buf = new byte[2048];
                    int len;
                    while ((len = message.read(buf)) != -1) {
                        byte[] info = new byte[len];
                        if (len < buf.length) {
                            for (int i = 0; i < len; i++) {
                                info[i] = buf[i];
                            }
                            hash.update(info);
                        } else {
                            hash.update(buf);
                        }
                    }

                } catch (IOException e) {
                    log.error(e.getMessage());
                    throw new SignerException(0, 0, 0, "Error reading stream. " + e.getLocalizedMessage());
                }

            } catch (NoSuchAlgorithmException e) {
                throw new SignerException(0, 0, 0, "NoSuchAlgorithm. " + e.getLocalizedMessage());
            }
            msgDigest = hash.digest();
            hash.reset();
        }

        return msgDigest;
    }
}
