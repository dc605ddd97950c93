package com.fenlalio.mobilepaymentssdk;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Encrypts card data for the gateway with its public key and signs requests with the client's
 * private key (PKCS#8). The gateway key may be given as an X.509 certificate or as a bare key.
 */
class CryptoHandler {
    private static CryptoHandler sInstance;

    private PrivateKey mClientKey;
    private PublicKey mServerKey;

    static synchronized CryptoHandler getInstance() {
        if (sInstance == null) {
            sInstance = new CryptoHandler();
        }
        return sInstance;
    }

    /**
     * Returns false, and keeps no key, when either key does not load.
     */
    boolean setKeys(String clientPrivateKey, String serverPublicKey) {
        mClientKey = null;
        mServerKey = null;
        try {
            KeyFactory factory = KeyFactory.getInstance("RSA");
            PrivateKey clientKey = factory.generatePrivate(new PKCS8EncodedKeySpec(decode(clientPrivateKey)));
            byte[] server = decode(serverPublicKey);
            try {
                mServerKey = CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(server)).getPublicKey();
            } catch (CertificateException e) {
                mServerKey = factory.generatePublic(new X509EncodedKeySpec(server));
            }
            mClientKey = clientKey;
        } catch (Exception e) {
            mServerKey = null;
        }
        return mClientKey != null;
    }

    /**
     * RSA with PKCS#1 padding, Base64 without line breaks. Gives "" when encryption fails, so the
     * gateway refuses the field instead of the request failing here.
     */
    String encryptPKCS1PaddingEncodeBase64(String plain) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, mServerKey);
            return Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * SHA256withRSA signature, Base64 without line breaks.
     */
    String sign(String data) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(mClientKey);
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    private static byte[] decode(String key) {
        return Base64.decode(key.replaceAll("-----[^-]+-----|\\s", ""), Base64.DEFAULT);
    }
}
