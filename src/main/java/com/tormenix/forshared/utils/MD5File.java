/*
 * Computes a file's MD5 in 8 KB chunks and compares it with an expected hex string. checkMD5
 * builds on calculateMD5 and turns every failure into false.
 */
package com.tormenix.forshared.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.lang3.StringUtils;

public class MD5File {

    /**
     * The lower-case hex MD5 of the file, or null when it can not be read.
     */
    public static String calculateMD5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            // Only the bytes actually read are fed to the digest, so a short last chunk adds no
            // stale buffer content.
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Each byte becomes two lower-case hex digits with a leading zero, so 0x0a gives
                // "0a" and the result is always 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }

    public static boolean checkMD5(String md5, File file) {
        if (StringUtils.isEmpty(md5) || file == null) {
            return false;
        }
        // Case is ignored, so an upper-case expected hash still matches. An unreadable file yields
        // null, which never equals a non-empty md5.
        return StringUtils.equalsIgnoreCase(md5, calculateMD5(file));
    }
}
