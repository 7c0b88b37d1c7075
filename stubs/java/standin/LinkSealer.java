/*
 * Stand-in for the studio that builds a Loader: seals download links for the stand-in Loader
 * signer (stubs/signer.p12), in the envelope format that RemotePayloadManager.decryptDownloadLink
 * reads. Run: java stubs/java/standin/LinkSealer.java PURPOSE URL
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class LinkSealer {
    public static final String LOADER_PACKAGE = "store.androidapplications.mobsik.loader";

    public static X509Certificate signer() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(System.getProperty("standin.signer", "stubs/signer.p12"))) {
            store.load(input, "standin".toCharArray());
        }
        return (X509Certificate) store.getCertificate("standin");
    }

    /** The envelope as JSON text: format v2, a random salt and nonce, AES-GCM over the URL. */
    public static String seal(String purpose, String url) throws Exception {
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[16];
        byte[] nonce = new byte[12];
        random.nextBytes(salt);
        random.nextBytes(nonce);
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        ByteArrayOutputStream material = new ByteArrayOutputStream();
        material.write(("mobsik-direct-link-v2\u0000" + purpose + '\u0000' + LOADER_PACKAGE + '\u0000')
                .getBytes(StandardCharsets.UTF_8));
        material.write(sha256.digest(signer().getEncoded()));
        material.write(salt);
        material.write(new byte[32]);
        byte[] key = sha256.digest(material.toByteArray());
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        byte[] ciphertext = cipher.doFinal(url.getBytes(StandardCharsets.UTF_8));
        byte[] sealed = new byte[nonce.length + ciphertext.length];
        System.arraycopy(nonce, 0, sealed, 0, nonce.length);
        System.arraycopy(ciphertext, 0, sealed, nonce.length, ciphertext.length);
        Base64.Encoder base64 = Base64.getEncoder();
        return "{\"format\":\"mobsik-link-v2\",\"purpose\":\"" + purpose + "\",\"salt\":\""
                + base64.encodeToString(salt) + "\",\"sealed\":\"" + base64.encodeToString(sealed) + "\"}";
    }

    public static void main(String[] args) throws Exception {
        System.out.println(seal(args[0], args[1]));
    }
}
