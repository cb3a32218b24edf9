/*
 * Checks SHA256withRSA signatures on server responses and configs against the public key of a
 * certificate embedded as Base64 text. It also stores a caller-supplied upload certificate in
 * preferences and builds a TLS socket factory that trusts only that certificate. Verification
 * joins the deployment key, the decoded salt and the body into one byte array, decodes the
 * signature and checks it with java.security.Signature; errors are logged and reported as false.
 * Certificates are parsed and validity-checked before saving, so createSslSocketFactory relies on
 * saveCertificate having stored one; with nothing stored, parsing the empty value throws
 * TUException.
 */
package com.calldorado.sdk.framework;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

class CertificateVerifier {

    /**
     * Tag for log messages, taken from the class's simple name.
     */
    private static final String logTag = CertificateVerifier.class.getSimpleName();

    /**
     * Base64 DER text of the built-in signing certificate; parsePublicKey takes the key that
     * verifyResponse checks against, and the embedded line breaks are skipped by Base64.DEFAULT
     * decoding.
     */
    private static final String certificatePem =
            "MIIFfDCCBGSgAwIBAgIQA+ewJnlsYySNGTbfeYOZfjANBgkqhkiG9w0BAQsFADBl\n" +
            "MQswCQYDVQQGEwJVUzEVMBMGA1UEChMMRGlnaUNlcnQgSW5jMRkwFwYDVQQLExB3\n" +
            "d3cuZGlnaWNlcnQuY29tMSQwIgYDVQQDExtEaWdpQ2VydCBTSEEyIEFzc3VyZWQg\n" +
            "SUQgQ0EwHhcNMjEwNDE0MDAwMDAwWhcNMjQwNDEzMjM1OTU5WjCBiDELMAkGA1UE\n" +
            "BhMCQ0ExGTAXBgNVBAgTEEJyaXRpc2ggQ29sdW1iaWExETAPBgNVBAcTCFZpY3Rv\n" +
            "cmlhMSAwHgYDVQQKExdUdXRlbGEgVGVjaG5vbG9naWVzIEx0ZDEMMAoGA1UECxMD\n" +
            "T3BzMRswGQYDVQQDExJUdXRlbGEgU2lnbmluZzIwMjEwggEiMA0GCSqGSIb3DQEB\n" +
            "AQUAA4IBDwAwggEKAoIBAQDYTLHAYO6mvmTqcod0uhJw5qsKBgLgQ6M2r8Wa3UnK\n" +
            "0eVpxwjvXzsP+UrIcQiDWI9p80fLE1fw2CDUNvUMAQxq/SXoK65kzRqf6BO6zBY4\n" +
            "07U6wC3Szi2L+jF4dxW7nlYBZSxO6FT2NeJ1+fcyVU8sHPByuHNoXihuEnZz9etl\n" +
            "/ppm6yvxicb2ERjVcdTeWU6u0j0Es5aPFGtpindq3tapxcMp0a63uYNbX1amMa+A\n" +
            "S8j+4Wh+2eY80RP7+IgwBetEwBZ6t6pH33ydn2EQ6l+dexhKIfcO4E9ZcW7LaMZP\n" +
            "a5pCWpQN4Urb1kff9EpcWjwrOLq/a9R4hyeVQH4QtcXPAgMBAAGjggICMIIB/jAf\n" +
            "BgNVHSMEGDAWgBTnAiOAAE/Y17yUC9k/dDlJMjyKeTAdBgNVHQ4EFgQUuIzOT9bc\n" +
            "JrAHRL+KVL93Jo4TUGMwDAYDVR0TAQH/BAIwADA0BgNVHREELTArgSl0dXRlbGEr\n" +
            "c2lnbmluZzIwMjFAdHV0ZWxhdGVjaG5vbG9naWVzLmNvbTAOBgNVHQ8BAf8EBAMC\n" +
            "BsAwHQYDVR0lBBYwFAYIKwYBBQUHAwIGCCsGAQUFBwMEMEMGA1UdIAQ8MDowOAYK\n" +
            "YIZIAYb9bAQBAjAqMCgGCCsGAQUFBwIBFhxodHRwczovL3d3dy5kaWdpY2VydC5j\n" +
            "b20vQ1BTMIGIBgNVHR8EgYAwfjA9oDugOYY3aHR0cDovL2NybDMuZGlnaWNlcnQu\n" +
            "Y29tL0RpZ2lDZXJ0U0hBMkFzc3VyZWRJRENBLWczLmNybDA9oDugOYY3aHR0cDov\n" +
            "L2NybDQuZGlnaWNlcnQuY29tL0RpZ2lDZXJ0U0hBMkFzc3VyZWRJRENBLWczLmNy\n" +
            "bDB5BggrBgEFBQcBAQRtMGswJAYIKwYBBQUHMAGGGGh0dHA6Ly9vY3NwLmRpZ2lj\n" +
            "ZXJ0LmNvbTBDBggrBgEFBQcwAoY3aHR0cDovL2NhY2VydHMuZGlnaWNlcnQuY29t\n" +
            "L0RpZ2lDZXJ0U0hBMkFzc3VyZWRJRENBLmNydDANBgkqhkiG9w0BAQsFAAOCAQEA\n" +
            "c9o7TcmDbBNvoC+hfdMBI1c+g0GDGOtKUlX8rbuo1600NsECibudb2OkpyybGQ8J\n" +
            "TiHPdurSH0stzxrgyTGpIhljpZUcrZVq12zVA3Gc/oYcXGWwEmou8G2xRNLwrWTJ\n" +
            "Qoptpugl/r5sGRlieOHIN2HYGn4FC/fsYp2lE/90Tn2Aarkfxg1Lq5J3l0ie3+BV\n" +
            "+sp1vRPqWqrYTsTZyJt6Yc7ZPgla9sVjXyCn8P6viFJToFxASyJk3yLp0gIsamlJ\n" +
            "mcexdw2x0GDN7NsyE6/JfzfJVjj/uXvPndVOH5iMiNVFhTUqYmsKklgxyihI6CB4\n" +
            "LH3KQp06Y1qv5N8qIUWcsA==";

    /**
     * Preferences key for the custom upload certificate, written by saveCertificate and read by
     * getStoredCertificate.
     */
    private static String certificatePrefKey = "CustomUploadCertificate";

    // The signed payload is the deployment key, the decoded salt and the response body, in that order.
    static boolean verifyResponse(String newResponse, String deploymentKey, String salt, String signature) throws TUException {
        // The key is parsed on every call, and a parse failure yields null, which ends in the same
        // security-check exception as a missing argument.
        PublicKey key = parsePublicKey(certificatePem);
        if (deploymentKey == null || newResponse == null || key == null || salt == null || signature == null) {
            throw new TUException("Device has failed security check.");
        }
        // The bytes returned here, not the salt text, go into the signed payload.
        byte[] decodedSalt = StringDecoder.decodeSalt(salt);
        // The capacity is only an initial size hint; the stream grows when UTF-8 encoding of
        // non-ASCII characters yields more bytes than characters.
        ByteArrayOutputStream o = new ByteArrayOutputStream(deploymentKey.length() + decodedSalt.length + newResponse.length());
        try {
            o.write(deploymentKey.getBytes("UTF-8"));
            o.write(decodedSalt);
            o.write(newResponse.getBytes("UTF-8"));
            // For example, key "k", 16 salt bytes and body "{}" give a 19-byte payload that must
            // match what was signed byte for byte, so reordering the three writes breaks every
            // check.
            return verifyPayload(o.toByteArray(), signature, key);
        } catch (Exception e) {
            LogManager.log(LogLevel.WARNING.code, logTag, e.getMessage(), e);
            return false;
        }
    }

    private static boolean verifyPayload(byte[] signedData, String signatures, PublicKey key) {
        // The signature text is turned into raw bytes before the RSA check.
        byte[] signature = StringDecoder.decodeSignature(signatures);
        return verifyRsaSignature(signedData, key, signature);
    }

    private static boolean verifyRsaSignature(byte[] signedData, PublicKey key, byte[] signature) {
        try {
            // Any algorithm, key or malformed-signature exception below is logged and treated as a
            // failed check, so callers get only true or false.
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(key);
            sig.update(signedData);
            return sig.verify(signature);
        } catch (Exception e) {
            LogManager.log(LogLevel.WARNING.code, logTag, "Error verify signature.2", e);
        }
        return false;
    }

    /**
     * Config checks use the same payload layout as responses, with the config text in the body
     * position.
     */
    static boolean verifyConfig(String deploymentKey, String newConfig, String encodedSanitizedSalt, String signature) throws TUException {
        return verifyResponse(newConfig, deploymentKey, encodedSanitizedSalt, signature);
    }

    private static PublicKey parsePublicKey(String certificate) {
        try {
            return parseCertificate(certificate).getPublicKey();
        } catch (Exception e) {
            return null;
        }
    }

    static String getStoredCertificate(Context c) {
        String certificate = PreferenceStore.getString(c, certificatePrefKey);
        // An empty stored string counts as no certificate.
        if (certificate == null || certificate.isEmpty()) {
            return null;
        }
        return certificate;
    }

    private static void resetStoredCertificate(Context c) {
        PreferenceStore.remove(c, certificatePrefKey);
    }

    static void saveCertificate(Context context, String certificate) throws TUException {
        // Passing null clears any stored certificate instead of saving one.
        if (certificate == null) {
            resetStoredCertificate(context);
            return;
        }
        try {
            X509Certificate parsedCertificate = parseCertificate(certificate);
            // Throws if the current time is outside the certificate's validity window, so expired
            // or not-yet-valid certificates are never stored.
            parsedCertificate.checkValidity();
            PreferenceStore.putString(context, certificatePrefKey, certificate);
        } catch (TUException e) {
            throw e;
        } catch (CertificateExpiredException e) {
            throw new TUException("The Certificate provided has already expired. Please check the validity of the provided certificate.");
        } catch (CertificateNotYetValidException e) {
            throw new TUException("The Certificate provided is not valid yet.");
        } catch (CertificateException e) {
            throw new TUException("The Certificate provided is not a valid Base64 encoded certificate.");
        } catch (Exception e) {
            // Other failures are only printed: nothing is stored and no exception reaches the
            // caller.
            e.printStackTrace();
        }
    }

    private static X509Certificate parseCertificate(String certificate) throws CertificateException, TUException {
        // The factory reads DER bytes from the decoded Base64 text.
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        return (X509Certificate) certificateFactory.generateCertificate(toCertificateStream(certificate));
    }

    private static InputStream toCertificateStream(String certificate) throws TUException {
        try {
            // A null or malformed string makes decode throw, which surfaces as TUException.
            byte[] certificateData = Base64.decode(certificate, Base64.DEFAULT);
            return new ByteArrayInputStream(certificateData);
        } catch (Exception e) {
            throw new TUException("The Certificate provided failed during Base64 decode.");
        }
    }

    // Builds a socket factory that trusts only the stored custom upload certificate.
    static SSLSocketFactory createSslSocketFactory(Context context) throws Exception {
        String certificatePem = getStoredCertificate(context);
        X509Certificate cert = parseCertificate(certificatePem);

        KeyStore socketFactoryKeyStore = KeyStore.getInstance("BKS");
        // Loading with a null stream and password creates an empty keystore, which is needed
        // before entries can be added.
        socketFactoryKeyStore.load(null, null);
        // This single entry becomes the only trust anchor.
        socketFactoryKeyStore.setCertificateEntry("nat", cert);

        // Trust managers built from this keystore accept only chains that end at the stored
        // certificate.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(socketFactoryKeyStore);

        SSLContext ctx = SSLContext.getInstance("TLS");
        // No key managers are given, so no client certificate is sent, and a null random source
        // selects the default.
        ctx.init(null, tmf.getTrustManagers(), null);

        return ctx.getSocketFactory();
    }
}
