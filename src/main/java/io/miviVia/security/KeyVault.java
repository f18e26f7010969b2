package io.miviVia.security;

import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The password-encrypted key store: EC key pairs by alias (older aliases are kept, as old packets and secure files are
 * sealed under them), the current alias, my EndpointID and the MiviVia Core's public keys.
 * File: salt (32 bytes) | IV (12 bytes) | AES-256-GCM of the JSON content, the key is PBKDF2WithHmacSHA256(password, salt,
 * 20000 iterations). GCM authenticates it, so a wrong password fails. The file's bytes are the password-recovery secret,
 * so a store that changes nothing leaves them as they are.
 */
public class KeyVault {

    private static final Logger LOG = Logger.getLogger(KeyVault.class.getSimpleName());

    private static final String KDF_ALGORITHM = "PBKDF2WithHmacSHA256";
    private static final int KDF_ITERATIONS = 20000;
    private static final int SALT_LENGTH = 32;
    private static final int KEY_LENGTH = 256;
    private static final String CIPHER_ALGORITHM = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH = 128;
    private static final String KEY_FACTORY_ALGORITHM = "EC";

    private static final String CURRENT_ALIAS = "a";
    private static final String MY_ENDPOINT_ID = "b";
    private static final String KEY_ENTRIES = "c";
    private static final String CORE_PUBLIC_KEYS = "d";
    private static final String ALIAS = "a";
    private static final String PRIVATE_KEY = "b";
    private static final String PUBLIC_KEY = "c";
    private static final String FEDERATION_ID = "a";
    private static final String ENCODED_PUBLIC_KEY = "b";

    private final Map<Long, PrivateKey> privateKeys = new ConcurrentHashMap<>();
    private final Map<Long, PublicKey> publicKeys = new ConcurrentHashMap<>();
    private volatile Long currentAlias;
    private volatile EndpointID myEndpointID;
    private final LinkedHashMap<FederationID, byte[]> coreEncodedPublicKeys = new LinkedHashMap<>();    // the latest last

    // What the file holds now (salt, derived key, content), so that an unchanged store keeps the file's bytes
    private byte[] storedSalt;
    private byte[] storedKey;
    private byte[] storedContent;

    private KeyVault() {}

    /**
     * @return a new, empty vault; fill it with load() or setKeyEntry()
     */
    public static KeyVault getInstance() {
        return new KeyVault();
    }

    /**
     * Adds a key pair and makes its alias the current one; older key pairs are kept.
     */
    public synchronized void setKeyEntry(long alias, PrivateKey privateKey, PublicKey publicKey) {
        privateKeys.put(alias, privateKey);
        publicKeys.put(alias, publicKey);
        currentAlias = alias;
    }

    public Long getCurrentAlias() {
        return currentAlias;
    }

    public PrivateKey getPrivateKey(long alias) {
        return privateKeys.get(alias);
    }

    public PublicKey getPublicKey(long alias) {
        return publicKeys.get(alias);
    }

    /**
     * @return the X.509 encoding of the public key of alias, null if the alias is unknown
     */
    public byte[] getEncodedPublicKey(long alias) {
        PublicKey publicKey = publicKeys.get(alias);
        return publicKey == null ? null : publicKey.getEncoded();
    }

    public EndpointID getMyEndpointID() {
        return myEndpointID;
    }

    public void setMyEndpointID(EndpointID myEndpointID) {
        this.myEndpointID = myEndpointID;
    }

    /**
     * @return true if the key of this Core is new or changed
     */
    public synchronized boolean setCoreEncodedPublicKey(FederationID coreFederationID, byte[] encodedPublicKey) {
        if (coreEncodedPublicKeys.containsKey(coreFederationID) && Arrays.equals(coreEncodedPublicKeys.get(coreFederationID), encodedPublicKey)) {
            return false;
        }
        coreEncodedPublicKeys.remove(coreFederationID);
        coreEncodedPublicKeys.put(coreFederationID, encodedPublicKey);
        return true;
    }

    public synchronized boolean isCoreEncodedPublicKey() {
        return !coreEncodedPublicKeys.isEmpty();
    }

    /**
     * @return the latest Core key learned, null if none
     */
    public synchronized byte[] getCoreEncodedPublicKey() {
        byte[] result = null;
        for (byte[] encodedPublicKey : coreEncodedPublicKeys.values()) {
            result = encodedPublicKey;
        }
        return result;
    }

    /**
     * @return the key of that federation if it is a known Core, else null
     */
    public synchronized byte[] getCoreEncodedPublicKey(FederationID federationID) {
        return coreEncodedPublicKeys.get(federationID);
    }

    /**
     * Replaces this vault's content with the file's. Throws if the password is null or wrong, or the file is damaged.
     */
    public synchronized void load(Provider provider, File file, char[] password) throws IOException, GeneralSecurityException {
        byte[] data = Files.readAllBytes(file.toPath());
        byte[] salt = Arrays.copyOf(data, SALT_LENGTH);
        byte[] key = deriveKey(provider, password, salt);
        JSONObject json = new JSONObject(new String(decrypt(provider, key, data), StandardCharsets.UTF_8));

        KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM, provider);
        Map<Long, PrivateKey> loadedPrivateKeys = new TreeMap<>();
        Map<Long, PublicKey> loadedPublicKeys = new TreeMap<>();
        JSONArray entries = json.getJSONArray(KEY_ENTRIES);
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            long alias = entry.getLong(ALIAS);
            loadedPrivateKeys.put(alias, keyFactory.generatePrivate(new PKCS8EncodedKeySpec(entry.getByteArray(PRIVATE_KEY))));
            loadedPublicKeys.put(alias, keyFactory.generatePublic(new X509EncodedKeySpec(entry.getByteArray(PUBLIC_KEY))));
        }
        LinkedHashMap<FederationID, byte[]> loadedCoreKeys = new LinkedHashMap<>();
        if (json.containsKey(CORE_PUBLIC_KEYS)) {
            JSONArray coreKeys = json.getJSONArray(CORE_PUBLIC_KEYS);
            for (int i = 0; i < coreKeys.length(); i++) {
                JSONObject coreKey = coreKeys.getJSONObject(i);
                loadedCoreKeys.put(FederationID.fromString(coreKey.getString(FEDERATION_ID)), coreKey.getByteArray(ENCODED_PUBLIC_KEY));
            }
        }

        privateKeys.clear();
        privateKeys.putAll(loadedPrivateKeys);
        publicKeys.clear();
        publicKeys.putAll(loadedPublicKeys);
        currentAlias = json.containsKey(CURRENT_ALIAS) ? json.getLong(CURRENT_ALIAS) : null;
        myEndpointID = json.containsKey(MY_ENDPOINT_ID) ? EndpointID.fromString(json.getString(MY_ENDPOINT_ID)) : null;
        coreEncodedPublicKeys.clear();
        coreEncodedPublicKeys.putAll(loadedCoreKeys);

        storedSalt = salt;
        storedKey = key;
        storedContent = content();
        LOG.log(Level.FINE, "Loaded KeyVault with {0} key pairs", privateKeys.size());
    }

    /**
     * Encrypts everything with password and writes it to file (atomically). If neither the content nor the password changed
     * since the last load or store, the file is left as it is.
     */
    public synchronized void store(Provider provider, File file, char[] password) throws IOException, GeneralSecurityException {
        byte[] content = content();
        if (storedSalt != null && file.exists() && Arrays.equals(content, storedContent)
                && MessageDigest.isEqual(storedKey, deriveKey(provider, password, storedSalt))) {
            LOG.log(Level.FINE, "KeyVault unchanged, not rewritten");
            return;
        }
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[SALT_LENGTH];
        random.nextBytes(salt);
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        byte[] key = deriveKey(provider, password, salt);

        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM, provider);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_LENGTH, iv));
        byte[] cipherText = cipher.doFinal(content);
        ByteBuffer data = ByteBuffer.allocate(SALT_LENGTH + IV_LENGTH + cipherText.length);
        data.put(salt).put(iv).put(cipherText);

        File temporaryFile = new File(file.getPath() + ".tmp");
        Files.write(temporaryFile.toPath(), data.array());
        Files.move(temporaryFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);

        storedSalt = salt;
        storedKey = key;
        storedContent = content;
    }

    /**
     * @return true if password opens the file; what is loaded stays as it is
     */
    public boolean isPasswordValid(Provider provider, File file, char[] password) {
        try {
            byte[] data = Files.readAllBytes(file.toPath());
            decrypt(provider, deriveKey(provider, password, Arrays.copyOf(data, SALT_LENGTH)), data);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    private static byte[] deriveKey(Provider provider, char[] password, byte[] salt) throws GeneralSecurityException {
        if (password == null) {
            throw new GeneralSecurityException("No password");
        }
        PBEKeySpec keySpec = new PBEKeySpec(password, salt, KDF_ITERATIONS, KEY_LENGTH);
        try {
            return SecretKeyFactory.getInstance(KDF_ALGORITHM, provider).generateSecret(keySpec).getEncoded();
        } finally {
            keySpec.clearPassword();
        }
    }

    private static byte[] decrypt(Provider provider, byte[] key, byte[] data) throws GeneralSecurityException {
        if (data.length < SALT_LENGTH + IV_LENGTH) {
            throw new GeneralSecurityException("KeyVault file is truncated");
        }
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM, provider);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_LENGTH, data, SALT_LENGTH, IV_LENGTH));
        return cipher.doFinal(data, SALT_LENGTH + IV_LENGTH, data.length - SALT_LENGTH - IV_LENGTH);
    }

    private byte[] content() {
        JSONObject result = new JSONObject();
        if (currentAlias != null) {
            result.put(CURRENT_ALIAS, currentAlias.longValue());
        }
        if (myEndpointID != null) {
            result.put(MY_ENDPOINT_ID, myEndpointID.toString());
        }
        JSONArray entries = new JSONArray();
        new TreeMap<>(privateKeys).forEach((alias, privateKey) -> {
            JSONObject entry = new JSONObject();
            entry.put(ALIAS, alias.longValue());
            entry.put(PRIVATE_KEY, privateKey.getEncoded());
            entry.put(PUBLIC_KEY, publicKeys.get(alias).getEncoded());
            entries.put(entry);
        });
        result.put(KEY_ENTRIES, entries);
        JSONArray coreKeys = new JSONArray();
        coreEncodedPublicKeys.forEach((federationID, encodedPublicKey) -> {
            JSONObject coreKey = new JSONObject();
            coreKey.put(FEDERATION_ID, federationID.toString());
            coreKey.put(ENCODED_PUBLIC_KEY, encodedPublicKey);
            coreKeys.put(coreKey);
        });
        result.put(CORE_PUBLIC_KEYS, coreKeys);
        return result.toString(0).getBytes(StandardCharsets.UTF_8);
    }
}
