// Stand-in for the AirPlay key module (native code that cannot be had). init makes an Ed25519 key
// pair once and keeps it in SharedPreferences; getPublicKey gives its public half as hex. Nothing
// here pairs or signs.
package security;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class ModuleInitializer {

    private static String publicKey;

    public static synchronized void init(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("module_key", Context.MODE_PRIVATE);
        publicKey = prefs.getString("public", null);
        if (publicKey != null) return;
        try {
            KeyPairGenerator generator;
            try {
                generator = KeyPairGenerator.getInstance("Ed25519");
            } catch (NoSuchAlgorithmException e) {
                // Android has Ed25519 from API 33 on.
                generator = KeyPairGenerator.getInstance("EC");
            }
            KeyPair pair = generator.generateKeyPair();
            byte[] pub = pair.getPublic().getEncoded();
            // The X.509 form ends with the 32 raw bytes of the key.
            publicKey = hex(Arrays.copyOfRange(pub, pub.length - 32, pub.length));
            prefs.edit().putString("private", hex(pair.getPrivate().getEncoded()))
                    .putString("public", publicKey).apply();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized String getPublicKey() {
        return publicKey;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
