package net.lordetec.app;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Talks to the site's API: operations travel encrypted, and the answer is read as UTF-8 text.
 */
public class Utilities {
    private static final String API_URL = "http://www.site.example/?operation=";
    private static final byte[] SECRET = "lordetec-secret!".getBytes();

    /**
     * Encrypts the operation name with AES under the shared secret, as Base64 on one line.
     */
    public static String encryptData(String data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(SECRET, "AES"));
            return Base64.encodeToString(cipher.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * GETs the API with the URL-encoded operation and the other query parameters, such as
     * "&start=0&end=10". Returns null when the request fails.
     */
    public static String getData(String operation, String otherData) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(API_URL + operation + otherData).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) body.write(buffer, 0, n);
                return body.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
