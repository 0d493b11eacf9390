// Part of the stand-in for the music sites (muzofond.fm, z1.fm, minus1.ru, vk.com): the TLS
// certificate the stand-in shows for those hosts. Not part of the app.
package com.norvetro.stub.sites;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Makes, with the JDK's keytool, a key pair whose self-signed certificate names every stand-in
 * host (and its subdomains), and a trust store (PKCS12) that holds only that certificate. Nothing is
 * committed: the files go to a temporary folder. The folder is remembered in the system
 * property {@value #DIR_PROPERTY}, so later servers in the same JVM (also from other class
 * loaders) reuse it.
 */
final class Certificates {

    static final String DIR_PROPERTY = "sites.certificates";
    static final String PASSWORD = "sites-stand-in";
    static final String ALIAS = "sites";

    final File keyStore;
    final File trustStore;

    private Certificates(File dir) {
        keyStore = new File(dir, "sites-key.p12");
        trustStore = new File(dir, "sites-trust.p12");
    }

    static synchronized Certificates get() throws IOException {
        String known = System.getProperty(DIR_PROPERTY);
        if (known != null) {
            Certificates existing = new Certificates(new File(known));
            if (existing.keyStore.isFile() && existing.trustStore.isFile()) return existing;
        }
        File dir = Files.createTempDirectory("sites-stand-in").toFile();
        Certificates made = new Certificates(dir);
        made.generate(dir);
        System.setProperty(DIR_PROPERTY, dir.getAbsolutePath());
        return made;
    }

    private void generate(File dir) throws IOException {
        StringBuilder san = new StringBuilder("SAN=");
        for (String host : SitesServer.HOSTS) {
            if (san.length() > 4) san.append(',');
            san.append("dns:").append(host).append(",dns:*.").append(host);
        }
        keytool("-J-XX:TieredStopAtLevel=1", "-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=sites stand-in", "-ext", san.toString(),
                "-keystore", keyStore.getPath(), "-storetype", "PKCS12",
                "-storepass", PASSWORD, "-keypass", PASSWORD);
        // The trust store is written here rather than by two more keytool runs (each a JVM start).
        try {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStore)) {
                keys.load(in, PASSWORD.toCharArray());
            }
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry(ALIAS, keys.getCertificate(ALIAS));
            try (OutputStream out = new FileOutputStream(trustStore)) {
                trust.store(out, PASSWORD.toCharArray());
            }
        } catch (GeneralSecurityException e) {
            throw new IOException("Trust store not written", e);
        }
    }

    private static void keytool(String... args) throws IOException {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool");
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) output.write(buffer, 0, n);
        }
        try {
            int code = process.waitFor();
            if (code != 0) {
                throw new IOException("keytool failed (" + code + "): "
                        + new String(output.toByteArray(), StandardCharsets.UTF_8));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("keytool interrupted", e);
        }
    }
}
