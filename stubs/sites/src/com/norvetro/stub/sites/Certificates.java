// Part of the stand-in for the music sites (muzofond.fm, z1.fm, minus1.ru, vk.com): the TLS
// certificate the stand-in shows for those hosts. Not part of the app.
package com.norvetro.stub.sites;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * A key pair made with the JDK's keytool, its self-signed certificate naming every stand-in host
 * and its subdomains, and a trust store holding only that certificate, in a temporary folder.
 */
final class Certificates {

    static final String PASSWORD = "sites-stand-in";

    final File keyStore;
    final File trustStore;

    private Certificates(File dir) {
        keyStore = new File(dir, "sites-key.p12");
        trustStore = new File(dir, "sites-trust.p12");
    }

    static Certificates make() throws IOException, GeneralSecurityException {
        Certificates made = new Certificates(Files.createTempDirectory("sites-stand-in").toFile());
        StringBuilder san = new StringBuilder("SAN=");
        for (String host : SitesServer.HOSTS) {
            san.append("dns:").append(host).append(",dns:*.").append(host).append(',');
        }
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-J-XX:TieredStopAtLevel=1", "-genkeypair", "-alias", "sites", "-keyalg", "RSA",
                "-validity", "3650", "-dname", "CN=sites stand-in", "-ext", san.substring(0, san.length() - 1),
                "-keystore", made.keyStore.getPath(), "-storetype", "PKCS12",
                "-storepass", PASSWORD, "-keypass", PASSWORD)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(made.keyStore)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("sites", keys.getCertificate("sites"));
        try (OutputStream out = new FileOutputStream(made.trustStore)) {
            trust.store(out, PASSWORD.toCharArray());
        }
        return made;
    }
}
