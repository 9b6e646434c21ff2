/*
 * Stand-in for the Android platform's "AndroidKeyStore" JCA provider, which a device installs in
 * every app process but a JVM host such as Robolectric lacks. It offers the two services the app
 * calls: a KeyStore of type "AndroidKeyStore" holding secret keys by alias for the life of the
 * process, and an AES KeyGenerator that takes a KeyGenParameterSpec, makes a real random key of
 * the requested size (128 bits when none is given, as on a device) and files it under the spec's
 * alias. The keys are plain JDK AES keys, so Cipher "AES/GCM/NoPadding" of the JDK does real
 * AES-GCM with them. Unlike a device, the key bytes are not kept in secure hardware and do not
 * survive the process. KeyStoreHostApplication installs it when the app starts.
 */
package android.security.keystore2;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class AndroidKeyStoreStandIn extends Provider {
    public static final String NAME = "AndroidKeyStore";

    /**
     * The keys of this process by alias, shared by every KeyStore instance as the platform's
     * key store is.
     */
    private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStoreStandIn() {
        super(NAME, "1.0", "Stand-in for the Android key store on a JVM host");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
    }

    /**
     * Adds the provider unless this class already serves the name. A provider of that name left
     * by another class loader (another Robolectric sandbox) is replaced, since its classes cannot
     * read this sandbox's KeyGenParameterSpec.
     */
    public static synchronized void install() {
        final Provider present = Security.getProvider(NAME);
        if (present instanceof AndroidKeyStoreStandIn) return;
        if (present != null) Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreStandIn());
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public void engineLoad(final InputStream stream, final char[] password) {}

        @Override
        public boolean engineContainsAlias(final String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public Key engineGetKey(final String alias, final char[] password) {
            return KEYS.get(alias);
        }

        @Override
        public boolean engineIsKeyEntry(final String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(KEYS.keySet());
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public void engineDeleteEntry(final String alias) {
            KEYS.remove(alias);
        }

        @Override
        public void engineSetKeyEntry(
                final String alias, final Key key, final char[] password, final Certificate[] chain)
                throws KeyStoreException {
            if (!(key instanceof SecretKey secret)) throw new KeyStoreException("Secret keys only");
            KEYS.put(alias, secret);
        }

        @Override
        public void engineSetKeyEntry(final String alias, final byte[] key, final Certificate[] chain)
                throws KeyStoreException {
            throw new KeyStoreException("Encoded keys are not supported");
        }

        @Override
        public void engineSetCertificateEntry(final String alias, final Certificate cert)
                throws KeyStoreException {
            throw new KeyStoreException("Certificates are not supported");
        }

        @Override
        public Certificate[] engineGetCertificateChain(final String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(final String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(final String alias) {
            return null;
        }

        @Override
        public boolean engineIsCertificateEntry(final String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(final Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(final OutputStream stream, final char[] password) {}
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override
        protected void engineInit(final SecureRandom random) {
            throw new IllegalStateException("A KeyGenParameterSpec is required");
        }

        @Override
        protected void engineInit(final AlgorithmParameterSpec params, final SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec keySpec)) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            }
            this.spec = keySpec;
            this.random = random == null ? new SecureRandom() : random;
        }

        @Override
        protected void engineInit(final int keysize, final SecureRandom random) {
            throw new IllegalStateException("A KeyGenParameterSpec is required");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (spec == null) throw new IllegalStateException("Not initialized");
            try {
                final KeyGenerator generator = KeyGenerator.getInstance("AES", "SunJCE");
                generator.init(spec.getKeySize() < 0 ? 128 : spec.getKeySize(), random);
                final SecretKey key = generator.generateKey();
                KEYS.put(spec.getKeystoreAlias(), key);
                return key;
            } catch (final NoSuchAlgorithmException | java.security.NoSuchProviderException e) {
                throw new IllegalStateException("AES unavailable", e);
            }
        }
    }
}
