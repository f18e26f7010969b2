/*
 * Central security service, held as one lazily created instance, that owns the device's key vault
 * and password, packet and payload cryptography, password recovery through jumpgate conversations,
 * and zeroization. Login and password changes run under PASSWORD_LOCK: the entered password opens
 * the key vault file, and the vault's current alias selects the EC private key used to sign
 * outgoing data and to unwrap the ECIES-wrapped AES temporal keys that protect payloads. Ciphers,
 * signers and generators are borrowed from per-kind queues and handed back in finally blocks.
 * Password expiry timers feed an event queue that a thread started in begin() drains into
 * registered listeners. Recovery codes are time-based six-digit numbers derived from a hash of the
 * vault file, and that same hash is the key for the recovery copy of the password that providers
 * hold.
 */
package io.miviVia.security;

import io.miviVia.MiviVia;
import io.miviVia.MiviViaException;
import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.content.BodyPart;
import io.miviVia.content.HyperContent;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationChangeListener;
import io.miviVia.conversation.ConversationFactory;
import io.miviVia.conversation.ConversationID;
import io.miviVia.conversation.ConversationType;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.endpoint.SignedEmailAddress;
import io.miviVia.endpoint.Signet;
import io.miviVia.fileSystem.SecureFile;
import io.miviVia.fileSystem.SecureFileSystem;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONException;
import io.miviVia.message.Message;
import io.miviVia.message.MessageFactory;
import io.miviVia.message.MessageID;
import io.miviVia.message.MessageType;
import io.miviVia.networking.Packet;
import io.miviVia.networking.Payload;
import io.miviVia.networking.PayloadVault;
import io.miviVia.networking.Transporter;
import io.miviVia.notification.Notification;
import io.miviVia.salutation.SalutationManager;
import me.gosimple.nbvcxz.Nbvcxz;
import me.gosimple.nbvcxz.scoring.Result;
import io.miviVia.security.password.scoring.TimeEstimate;
import me.gosimple.nbvcxz.resources.Configuration;
import me.gosimple.nbvcxz.resources.ConfigurationBuilder;
import me.gosimple.nbvcxz.resources.Dictionary;
import me.gosimple.nbvcxz.resources.Feedback;
import me.gosimple.nbvcxz.resources.FeedbackUtil;
import me.gosimple.nbvcxz.resources.Generator;
import io.miviVia.tag.Tag;
import io.miviVia.utils.ThreadFactoryWithNamePrefix;
import io.miviVia.utils.Utils;
import io.miviVia.vortex.agents.Reason;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.params.HKDFParameters;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Receives conversation change callbacks once begin() registers it, so it can react to jumpgate
 * conversations that carry recovery data.
 */
public class SecurityManager implements ConversationChangeListener {
    public static final String              OLD_RECOVERY_ENABLED_FILE_NAME = "recovery";
    /**
     * Marker file whose existence alone means password recovery is enabled; it is created when
     * this endpoint's jumpgate container is recorded or a provider is invited, and deleted when
     * the last provider goes.
     */
    public static final String              RECOVERY_ENABLED_ABSOLUTE_PHYSICAL_PATH_NAME = MiviVia.getUserHome() + File.separator + "24" + File.separator + "a112eaf9-2200-4ab1-bc95-7d07a97722b2";

    public static final String              OLD_FORCE_CHANGE_PASSWORD_FILE_NAME = "6996";
    /**
     * Marker file whose existence means the next login may be a recovery ciphertext and must be
     * followed by a password change; setExpectRecoveryPassword creates and deletes it.
     */
    public static final String              FORCE_CHANGE_PASSWORD_ABSOLUTE_PHYSICAL_PATH_NAME = MiviVia.getUserHome() + File.separator + "69" + File.separator + "e10468fb-55f7-4ac8-9746-0f9bef717281";

    private static final String             CIPHER_ALGORITHM = "AES";
    private static final String             CURVE = "secp256k1";
    private static final String             KEYPAIR_GENERATOR_ALGORITHM = "EC";
    private static final String             KEY_GENERATOR_ALGORITHM = "AES";
    private static final String             KEY_FACTORY_ALGORITHM = "EC";

    private static final String             SIGNATURE_ALGORITHM = "SHA256WithECDSA";
    private static final String             HASH_ALGORITHM = "PBKDF2WithHmacSHA256";
    /**
     * ECIES wraps each AES temporal key under an EC public key, so only the holder of the matching
     * vault private key can unwrap it.
     */
    private static final String             TEMPORAL_KEY_ALGORITHM = "ECIES";

    private static final int                AES_KEY_SIZE = 256;

    /**
     * Key vault file on disk; its existence is what isInitialized reports, and its raw bytes are
     * hashed into the jumpgate secret.
     */
    private final File                      KEY_VAULT_FILE;
    private static final String             OLD_KEY_STORE_NAME = "42-24";
    private static final String             KEY_STORE_ABSOLUTE_PHYSICAL_PATH_NAME = MiviVia.getUserHome() + File.separator + "42" + File.separator + "a112eaf9-2200-4ab1-bc95-7d07a97722b2";

    /**
     * Alias of the current key pair, a millisecond timestamp set when a key is generated or read
     * back from the vault; null after shutdown.
     */
    private Long alias;

    private static final Logger                             LOG = Logger.getLogger(SecurityManager.class.getSimpleName());

    /**
     * Separate monitors guard password state, the vault, each secure-file model and recovery
     * lookups; Java monitors are reentrant, so a method holding one may call another that takes
     * the same one.
     */
    private static final Object             PASSWORD_LOCK = new Object();
    private static final Object             KEY_VAULT_LOCK = new Object();
    private static final Object             ACCOUNT_STATISTICS_LOCK = new Object();
    private static final Object             ZEROIZER_TRIGGER_MODEL_LOCK = new Object();
    private static final Object             ZEROIZATION_LOCK = new Object();
    private static final Object             RECOVERY_LOCK = new Object();

    /**
     * The current password as characters; null until a login or password change sets it, and used
     * to open and store the vault and to build the recovery ciphertext.
     */
    private char[]                          passwordLock;

    private static final int                HASH_ITERATIONS = 20000;
    /**
     * Salt size in bytes for createHashedPassword; 32 bytes encode to 44 Base64 characters.
     */
    private static final int                HASH_SALT_LENGTH = 32;
    private static final int                DESIRED_KEY_LENGTH = 256;

    private KeyVault                        keyVault;
    private Nbvcxz                          passwordEstimator;
    /**
     * Records whether the cached estimator's dictionary holds the current password, so
     * getPasswordEstimator rebuilds when a caller asks for the other variant.
     */
    private boolean                         passwordEstimatorIncludesCurrent = false;

    private final Provider                  provider;

    private static final int                MAX_RECENT_KEYS = 256;
    /**
     * Hashes of the most recently seen encrypted temporal keys, used to refuse replayed packets.
     * With insertion order (accessOrder false) and removeEldestEntry, adding a 257th hash evicts
     * the oldest, so at most 256 are remembered.
     */
    private static final LinkedHashMap<Integer, Boolean>
                                            TEMPORAL_KEY_HASH = new LinkedHashMap<Integer, Boolean>(MAX_RECENT_KEYS + 1, .75F, false) {
        protected boolean removeEldestEntry(Map.Entry<Integer,Boolean> eldest) {
            return size() > MAX_RECENT_KEYS;
        }
    };
    /**
     * Length in seconds of one recovery-code time step, so a code changes every 30 seconds.
     */
    private static final int                TIME_STEP_SIZE = 30;
    /**
     * Alphabet for toBase32: indexes 0 to 25 are a to z and 26 to 31 are 2 to 7; fromBase32
     * decodes the same set and also accepts uppercase letters.
     */
    private static final String             BASE_32_DIGITS = "abcdefghijklmnopqrstuvwxyz234567";

    /**
     * Pools of reusable crypto objects: a getter polls one or builds a new one when the queue is
     * empty, and the caller adds it back in a finally block so later calls can reuse it.
     */
    private final ConcurrentLinkedQueue<KeyGenerator>   keyGenerators = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<Cipher>         temporalKeyEncrypters = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<Cipher>         temporalKeyDecrypters = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<Cipher>         payloadEncrypters = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<Cipher>         payloadDecrypters = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<KeyFactory>     keyFactories = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<Signature>      signers = new ConcurrentLinkedQueue<>();

    /**
     * Counts of objects built for each pool, logged on creation and exposed through the getters;
     * shutdown does not reset them.
     */
    private final AtomicLong                            totalKeyGenerators = new AtomicLong();
    private final AtomicLong                            totalTemporalKeyEncrypters = new AtomicLong();
    private final AtomicLong                            totalTemporalKeyDecrypters = new AtomicLong();
    private final AtomicLong                            totalPayloadEncrypters = new AtomicLong();
    private final AtomicLong                            totalPayloadDecrypters = new AtomicLong();
    private final AtomicLong                            totalKeyFactories = new AtomicLong();
    private final AtomicLong                            totalSigners = new AtomicLong();

    /**
     * Keeps the event dispatcher thread started by begin() looping; shutdown clears it.
     */
    private static boolean keepRunning = true;

    /**
     * Fixed salt for hashEmailAddress, so the same address always hashes to the same value.
     */
    private final byte[] EMAIL_SALT = "EMAIL_SALT_PLACEHOLDER".getBytes(StandardCharsets.UTF_8);

    /**
     * Info input to the HKDF in hash(); both password hashes and email hashes depend on it, so
     * changing it stops every stored value from matching.
     */
    private final byte[] HKDF_INFO = new byte[]{31,31,64,64,31,31,64,64,31,31,64,64,31,31,64,64,31,31,64,64,31,31,64,64,31,31,64,64,31,31,64,64};
    /**
     * Salt and info inputs for deriveSecretKey; both ends of a validation request must use the
     * same values or they derive different keys.
     */
    private final byte[] MAGIC = "MAGIC_SALT_PLACEHOLDER".getBytes(StandardCharsets.UTF_8);
    private final byte[] SPELL = new byte[] { 21, 31, 64, 64, 31, 31, 64, 64, 31, 31, 64, 64, 21, 31, 64, 64,
                                                 21, 31, 64, 64, 31, 31, 64, 64, 31, 31, 64, 64, 21, 31, 64, 64 };

    /**
     * Copy-on-write list, so the dispatcher can iterate while listeners are added or removed from
     * other threads.
     */
    private final CopyOnWriteArrayList<SecurityChangeListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Single-thread scheduler that runs the password expiry timer.
     */
    private final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryWithNamePrefix("SecurityChangeListeners"));
    /**
     * The one pending expiry timer; generatePasswordExpiration cancels it before scheduling a
     * replacement.
     */
    private ScheduledFuture<?> passwordFuture;
    /**
     * Decouples the timer thread from listener callbacks: timers only enqueue, and the begin()
     * thread delivers.
     */
    private final LinkedBlockingQueue<SecurityChangeEvent> eventQueue = new LinkedBlockingQueue<>();

    /**
     * Expiry moment in epoch seconds: password creation time plus estimated seconds to crack; zero
     * until the first login or change.
     */
    private long passwordExpirationDate = 0L;

    /**
     * Reacts only to jumpgate conversations, on a new thread so the notifying caller is not held
     * up by message lookups or file creation.
     */
    @Override
    public void conversationChanged(Conversation conversation, ChangeType changeType, ChangeTarget changeTarget, List<MessageID> messageIDs) {
        if (conversation.isJumpgate()) {
            new Thread(() -> {
                    // When a jumpgate conversation is added and this device's federation owns it,
                    // getMyJumpgateContainer makes sure this endpoint's container message exists,
                    // and the recovery marker is then ensured.
                    if (ChangeType.add.equals(changeType)) {
                        FederationID myFederationID = EndpointFactory.getMyFederationID();
                        if (conversation.isOwner(myFederationID)) {
                            getMyJumpgateContainer();
                            File file = new File(RECOVERY_ENABLED_ABSOLUTE_PHYSICAL_PATH_NAME);
                            if (!file.exists()) {
                                try {
                                    file.createNewFile();
                                } catch (Exception ignored) {
                                }
                            }
                        } else {
                            // A jumpgate conversation owned by another federation has its active
                            // messages fetched and the result discarded.
                            conversation.getAllActiveMessages();
                        }
                    } else if (ChangeType.update.equals(changeType) && ChangeTarget.message.equals(changeTarget)) {
                        // A message update in a jumpgate conversation fetches each changed message
                        // through MessageFactory and then ensures the recovery marker file exists.
                        messageIDs.forEach(MessageFactory::getMessage);
                        File file = new File(RECOVERY_ENABLED_ABSOLUTE_PHYSICAL_PATH_NAME);
                        if (!file.exists()) {
                            try {
                                file.createNewFile();
                            } catch (Exception ignored) {}
                        }
                    }
                },"Add jumpgate container").start();
        }
    }

    @Override
    public void conversationDeleted(Conversation conversation, ChangeTarget changeTarget, List<Message> messages, List<MessageID> messageIDs) {
        // The recovery marker is removed only when this federation owns the deleted jumpgate
        // conversation and no other subscriber is left in it.
        if (conversation.isJumpgate() && conversation.isOwner(EndpointFactory.getMyFederationID()) && conversation.getOtherSubscriberReferences().isEmpty()) {
            purgeRecoveryFile();
        }
    }

    @Override
    public void conversationOutcasted(ConversationID conversationID, ChangeTarget changeTarget, List<Message> messages, List<MessageID> messageIDs) {

    }

    /**
     * Holder class idiom: INSTANCE is built on the first getInstance call, and JVM class
     * initialization guarantees that construction happens once even with concurrent callers.
     */
    private static class SingletonHelper {
        private static final SecurityManager INSTANCE = new SecurityManager();
    }

    public static SecurityManager getInstance() {
        return SingletonHelper.INSTANCE;
    }

    /**
     * Re-registers the BouncyCastle provider and builds KEY_VAULT_FILE.
     */
    @SuppressWarnings({"unchecked", "RedundantSuppression"})
    private SecurityManager() {
        // KEY_VAULT_FILE must appear here!
        Security.removeProvider("BC");
        // Construction fails with a RuntimeException when the JDK class sun.security.jca.Providers
        // cannot be loaded.
        try {
            Class.forName("sun.security.jca.Providers");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(String.format("%s to patch not found.",
                    "sun.security.jca.Providers"), e);
        }

        // A fresh BouncyCastle instance is registered after removeProvider, and this same instance
        // is passed to the Cipher, Signature, KeyFactory and generator lookups in this class.
        provider = new BouncyCastleProvider();
        Security.insertProviderAt(provider, 0);
        KEY_VAULT_FILE = new File(KEY_STORE_ABSOLUTE_PHYSICAL_PATH_NAME);
    }

    /**
     * Registers for conversation changes and starts the thread that turns queued
     * SecurityChangeEvents into listener calls; each call starts another dispatcher thread.
     */
    @SuppressWarnings("CodeBlock2Expr")
    public void begin() {
        ConversationFactory.addChangeListener(this);

        new Thread(() -> {
            while (keepRunning) {
                try {
                    // take() blocks until an event arrives; shutdown queues an event so this wait
                    // returns and the loop can then see keepRunning false.
                    SecurityChangeEvent event = eventQueue.take();
                    switch (event.eventType) {
                        case passwordExpired -> {
                            // Each listener call is wrapped so one failing listener does not stop
                            // the others from being told.
                            listeners.forEach(listener -> {
                                try {
                                    listener.passwordExpired();
                                } catch (Exception ignored) {}
                            });
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }, "SecurityChangeListener").start();
    }

    /**
     * addIfAbsent keeps a listener from being registered twice, so it is called once per event.
     */
    public void addSecurityChangeListener(SecurityChangeListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeSecurityChangeListener(SecurityChangeListener listener) {
        listeners.remove(listener);
    }

    private void queueEvent(SecurityChangeEvent event) {
        eventQueue.offer(event);
    }

    /**
     * Drops the vault, password, estimator and key alias from memory and empties the pools;
     * methods that read keyVault directly will find null afterwards.
     */
    public synchronized void shutdown() {
        LOG.log(Level.INFO, "Security Manager Shutting Down");
        ConversationFactory.removeChangeListener(this);

        keepRunning = false;
        keyVault = null;
        passwordEstimator = null;
        passwordLock = null;
        alias = null;

        keyGenerators.clear();
        temporalKeyEncrypters.clear();
        temporalKeyDecrypters.clear();
        payloadEncrypters.clear();
        payloadDecrypters.clear();
        keyFactories.clear();
        signers.clear();

        // Pending events are dropped first, so the shutdown event is the next thing the dispatcher
        // takes.
        eventQueue.clear();
        queueEvent(SecurityChangeEvent.shutdown());
    }

    // Getters
    public long getTotalKeyGenerators() {
        return totalKeyGenerators.get();
    }

    public long getTotalTemporalKeyEncrypters() {
        return totalTemporalKeyEncrypters.get();
    }

    public long getTotalTemporalKeyDecrypters() {
        return totalTemporalKeyDecrypters.get();
    }

    public long getTotalPayloadEncrypters() {
        return totalPayloadEncrypters.get();
    }

    public long getTotalPayloadDecrypters() {
        return totalPayloadDecrypters.get();
    }

    public long getTotalKeyFactories() {
        return totalKeyFactories.get();
    }

    public long getTotalSigners() {
        return totalSigners.get();
    }

    /**
     * Builds an Nbvcxz estimator lazily and rebuilds it only when none is cached or the
     * includeCurrent choice differs from the cached one; callers set passwordEstimator to null
     * after a password change so the next call sees the new history.
     */
    private Nbvcxz getPasswordEstimator(boolean includeCurrent) {
        if (passwordEstimator == null || passwordEstimatorIncludesCurrent != includeCurrent) {
            Configuration configuration = new ConfigurationBuilder().createConfiguration();
            if (isInitialized()) {
                // Get all the old passwords
                List<String> oldPasswords = getOldPasswords();
                Map<String, Integer> map = new HashMap<>();
                // Every old password gets the same rank, half the list size with integer division:
                // six old passwords give rank 3, and zero or one give rank 0.
                int weight = oldPasswords.size()/2;
                oldPasswords.forEach(password -> map.put(password, weight));
                if (includeCurrent && passwordLock != null) {
                    // The current password is added in lower case, the same form retirePassword
                    // stores old ones in.
                    map.put(new String(passwordLock).toLowerCase(), weight);
                }
                // The default dictionaries are kept and the old-password dictionary is appended;
                // with no history the default configuration is used unchanged.
                if (!map.isEmpty()) {
                    List<Dictionary> dictionaries = new ArrayList<>(configuration.getDictionaries());
                    dictionaries.add(new Dictionary("old passwords", map, true));
                    configuration = new ConfigurationBuilder().setDictionaries(dictionaries).createConfiguration();
                }
            }

            passwordEstimator = new Nbvcxz(configuration);
            passwordEstimatorIncludesCurrent = includeCurrent;
        }
        return passwordEstimator;
    }

    /**
     * Initialized means only that the key vault file exists on disk, not that it has been opened.
     */
    public boolean isInitialized() {
        synchronized(PASSWORD_LOCK) {
            return KEY_VAULT_FILE.exists();
        }
    }

    /**
     * Without a vault file, the whole user home is deleted and the directory structure recreated
     * before a fresh in-memory vault is made; nothing is saved here, so the file appears only once
     * saveKeyVault runs with a password set.
     */
    @SuppressWarnings("unused")
    public void checkKeyVault() {
        if (!KEY_VAULT_FILE.exists()) {
            Utils.deleteDirectory(MiviVia.getUserHome());   //delete the directory if it exists
            MiviVia.createDirectoryStructure();
            if (keyVault == null) {
                initKeyVault();
            }
        }
    }

    /**
     * Checks the password against the vault file through the held KeyVault; with no vault loaded
     * it answers false without reading the file.
     */
    @SuppressWarnings("unused")
    public boolean isPasswordValid(String password) {
        if (keyVault != null) {
            return keyVault.isPasswordValid(provider, KEY_VAULT_FILE, password.toCharArray());
        } else {
            return false;
        }
    }

    /**
     * Expiry is creation time plus the estimated seconds to crack online; e.g. created at second
     * 1,000,000 with 500,000 seconds to crack and now at 1,200,000, 300,000 seconds remain. The
     * pending timer is replaced, and a negative remainder makes the executor run it at once,
     * queuing passwordExpired.
     */
    private long generatePasswordExpiration(String password, long passwordCreationDate) {
        PasswordAnalysis analysis = getPasswordAnalysis(password, false);
        passwordExpirationDate = (long)(analysis.getSecondsToHack() + passwordCreationDate);
        long now = TimeUnit.MILLISECONDS.toSeconds(MiviVia.getSystemCurrentTimeMillis());
        long timeRemaining = passwordExpirationDate - now;
        if (passwordFuture != null) {
            passwordFuture.cancel(true);
        }
        passwordFuture = executorService.schedule(() -> {
                queueEvent(SecurityChangeEvent.passwordExpired());
            }, timeRemaining, TimeUnit.SECONDS);
        return timeRemaining;
    }

    /**
     * Counts failed logins since the last success; it is compared before being incremented, so the
     * wipe happens on the 52nd consecutive failure, when the stored value is 51.
     */
    private long consecutiveLoginFailures = 0L;
    private static final long MAXIMUM_CONSECUTIVE_LOGIN_FAILURES = 50L;

    /**
     * Tries a login under PASSWORD_LOCK. The previous password and whether a vault was already
     * held are saved first so a failed attempt can restore them. Success loads or confirms the
     * vault, counts the login in the account statistics and restarts the expiry timer; with
     * analysis on, an expired password or a pending recovery forces changePassword.
     */
    PasswordValidationResult validatePassword(String userPassword, boolean enableAnalysis) {
        synchronized (PASSWORD_LOCK) {
            char[] heldPasswordLock = passwordLock;
            boolean keyVaultHeld = keyVault != null;
            // Check to see if we are expecting a recovery password (recover connection)
            if (isExpectRecoveryPassword()) {
                try {
                    String recoveredPassword = decryptRecoveryPassword(userPassword);
                    if (recoveredPassword != null) {
                        passwordLock = recoveredPassword.toCharArray();
                    } else {
                        passwordLock = userPassword.toCharArray();
                    }
                } catch (Exception ignored) {
                    passwordLock = userPassword.toCharArray();
                }
            } else {    // Not expecting a recovery password so use the normal flow
                passwordLock = userPassword.toCharArray();
            }
            // getKeyVault loads from the file with passwordLock only if no vault is held (creating
            // one through reKey when the file is missing), and returns null when loading fails.
            keyVault = getKeyVault();
            // a key vault still held (after a logout) was not loaded with this password: check it against the file
            if (keyVault != null && (!keyVaultHeld || keyVault.isPasswordValid(provider, KEY_VAULT_FILE, passwordLock))) {
                AccountStatistics stats = getAccountStatistics();
                stats.incrementTotalLogins();
                saveAccountStatistics(stats);
                long timeRemaining = generatePasswordExpiration(userPassword, stats.getPasswordCreationDate());
                if (enableAnalysis) {
                    try {
                        // A negative remainder means the password has outlived its estimated crack
                        // time; a recovery login also forces a change.
                        if (   timeRemaining < 0L
                            || isExpectRecoveryPassword()
                        ) {
                            return PasswordValidationResult.changePassword;
                        } else {
                            consecutiveLoginFailures = 0L;
                            passwordEstimator = null;
                            // The mapping from remaining seconds to a result lives in
                            // TimeEstimate; only the successful paths reset the failure count and
                            // drop the cached estimator.
                            return TimeEstimate.timeToPasswordValidationResult(timeRemaining);
                        }
                    } catch (Exception ignore) {
                        // An exception while grading counts as a failure; past the threshold the
                        // full zeroization runs rather than the plain directory wipe below.
                        if (consecutiveLoginFailures++ > MAXIMUM_CONSECUTIVE_LOGIN_FAILURES) {
                            doZeroization();
                        }
                        return PasswordValidationResult.fail;
                    }
                } else {
                    consecutiveLoginFailures = 0L;
                    passwordEstimator = null;
                    // Without analysis, a recovery login still forces a password change; otherwise
                    // the strength is reported as not measured.
                    if (isExpectRecoveryPassword()) {
                        return PasswordValidationResult.changePassword;
                    } else {
                        return PasswordValidationResult.notMeasured;
                    }
                }
            } else {
                // The previous password is put back, so a wrong guess does not replace the one in
                // use.
                passwordLock = heldPasswordLock;
                if (consecutiveLoginFailures++ > MAXIMUM_CONSECUTIVE_LOGIN_FAILURES) {
                    // Past the failure threshold the whole user home is deleted and the program
                    // exits, without the network and factory wipes that doZeroization performs.
                    Utils.deleteDirectory(MiviVia.getUserHome());   //delete the directory if it exists
                    LOG.log(Level.SEVERE, "System wiped");
                    MiviVia.exit();
                }
                return PasswordValidationResult.fail;
            }
        }
    }

    /**
     * Public login entry point; it passes true, so strength analysis runs.
     */
    public PasswordValidationResult validatePassword(String userPassword) {
        return validatePassword(userPassword, true);
    }

    /**
     * Reads retired passwords, stored lower-cased as a JSON array in the miscInfo secure file; an
     * empty file gives an empty list.
     */
    public List<String> getOldPasswords() {
        List<String> result = new ArrayList<>();

        SecureFile secureFile = SecureFileSystem.getSecureFile("miscInfo");
        if (!secureFile.isEmpty()) {
            JSONArray array = secureFile.getJSONArray();
            for (int i = 0; i < array.length(); i++) {
                String usedPassword = array.getString(i);
                result.add(usedPassword);
            }
        }
        return result;
    }

    /**
     * Adds the lower-cased password to the history only if absent and rewrites the whole array;
     * e.g. retiring Secret1 when secret1 is already stored changes nothing.
     */
    public void retirePassword(String newPassword) {
        List<String> oldPasswords = getOldPasswords();
        String np = newPassword.toLowerCase();
        if (!oldPasswords.contains(np)) {
            oldPasswords.add(np);
            SecureFile secureFile = SecureFileSystem.getSecureFile("miscInfo");
            JSONArray array = new JSONArray();
            oldPasswords.forEach(array::put);
            secureFile.putJSON(array);
            secureFile.save();
        }
    }

    /**
     * Sets a new password under PASSWORD_LOCK. The old password goes to history, the vault is
     * stored under the new password (or created if none is held), the creation date is reset and
     * the expiry timer restarted. The jumpgate container is rewritten last because its secret is a
     * hash of the vault file's bytes, which the store step may have changed.
     */
    public void changePassword(String newPassword) {
        synchronized (PASSWORD_LOCK) {
            setExpectRecoveryPassword(false);   // Turn off recovery password
            // The space check runs before the password or vault changes; recovery mode has already
            // been cleared by this point.
            if (newPassword.contains(" ")) {
                throw new MiviViaException("Passwords should not contain a space!");
            }
            // Now try to set the new password
            // First check if there is already a local password file
            if (passwordLock != null) { // Password already exists
                retirePassword(new String(passwordLock));
            }

            passwordLock = newPassword.toCharArray();
            if (this.keyVault != null) {
                try {
                    saveKeyVault();
                } catch (Exception ignored) {
                }
            } else { // Else a new password with no keys
                // Since no KeyVault instance create new one
                getKeyVault();
            }

            AccountStatistics stats = getAccountStatistics();
            stats.setPasswordCreationDate(TimeUnit.MILLISECONDS.toSeconds(MiviVia.getSystemCurrentTimeMillis()));
            saveAccountStatistics(stats);
            // Computed before passwordEstimator is cleared, so it uses whichever estimator is
            // cached at this moment.
            generatePasswordExpiration(newPassword, stats.getPasswordCreationDate());
            passwordEstimator = null;

            // Update the jumpgate message
            Conversation conversation = ConversationFactory.getMyJumpgateConversation();
            // Runs after the vault store above, so the container carries the secret of the file as
            // it is now written.
            updateJumpgateContainer(conversation);
        }
    }

    /**
     * Builds a container with this endpoint's ID, the current vault-file secret and the password
     * encrypted under that secret, then replaces the hyper content of the first message whose
     * container belongs to this endpoint; if none does, a new message is created.
     */
    private void updateJumpgateContainer(Conversation conversation) {
        // Save this password as a recovery password
        EndpointID myEndpointID = EndpointFactory.getMyEndpointID();
        JumpgateContainer modifiedJumpgateContainer = new JumpgateContainer(
                myEndpointID,
                generateJumpgateSecret(KEY_VAULT_FILE),
                encryptRecoveryPassword()
        );
        HyperContent modifiedHyperContent = new HyperContent(new BodyPart(modifiedJumpgateContainer));

        for (MessageID messageID : conversation.getAllMessageReferences()) {
            Message message = MessageFactory.getMessage(messageID);
            if (message != null) {
                HyperContent hyperContent = message.getHyperContent();
                if (hyperContent != null) {
                    JumpgateContainer jumpgateContainer = hyperContent.getJumpgateContainer();
                    if (myEndpointID.equals(jumpgateContainer.endpointID)) {
                        MessageFactory.handlePutHyperContent(messageID, modifiedHyperContent, MiviVia.getSystemCurrentTimeMillis(), true);
                        return;
                    }
                }
            }
        }
        // Did not find a jumpgate container in any of the existing messages so create a new one
        MessageFactory.createMessage(conversation.getConversationID(), modifiedHyperContent, MessageType.normal, true, null);
    }

    /**
     * Returns this endpoint's container from its own jumpgate conversation, matched by endpoint ID
     * with Objects.equals; when none exists it creates and posts one, then ensures the recovery
     * marker file exists.
     */
    public JumpgateContainer getMyJumpgateContainer() {
        Conversation conversation = ConversationFactory.getMyJumpgateConversation();
        EndpointID myEndpointID = EndpointFactory.getMyEndpointID();
        for (MessageID messageID : conversation.getAllMessageReferences()) {
            Message message = MessageFactory.getMessage(messageID);
            if (message != null) {
                HyperContent hyperContent = message.getHyperContent();
                if (hyperContent != null) {
                    JumpgateContainer jumpgateContainer = hyperContent.getJumpgateContainer();
                    if (Objects.equals(jumpgateContainer.endpointID, myEndpointID)) {
                        return jumpgateContainer;
                    }
                }
            }
        }

        // Did not find a jumpgate container in any of the existing messages so create a new one
        JumpgateContainer jumpgateContainer = new JumpgateContainer(
                myEndpointID,
                generateJumpgateSecret(KEY_VAULT_FILE),
                encryptRecoveryPassword()
        );

        HyperContent hyperContent = new HyperContent(new BodyPart(jumpgateContainer));
        MessageFactory.createMessage(conversation.getConversationID(), hyperContent, MessageType.normal, true, null);
        File file = new File(RECOVERY_ENABLED_ABSOLUTE_PHYSICAL_PATH_NAME);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (Exception ignored) {
            }
        }
        return jumpgateContainer;
    }

    /**
     * Seconds to crack: estimated guesses divided by the guesses per second that the configuration
     * assigns to the ONLINE_UNTHROTTLED type; e.g. 1,000,000 guesses at 100 per second gives
     * 10,000 seconds.
     */
    private double getTimeToHack(Result result) {
        return result.getGuesses().doubleValue() / result.getConfiguration().getGuessTypes().get("ONLINE_UNTHROTTLED");
    }

    /**
     * Scores the password with the estimator, with or without the current password in its
     * dictionary, and bundles warning, suggestion, basic score, formatted crack time, seconds to
     * crack and the password itself.
     */
    public PasswordAnalysis getPasswordAnalysis(String clearTextPassword, boolean includeCurrent) {
        Result result = getPasswordEstimator(includeCurrent).estimate(clearTextPassword);
        Feedback feedback = FeedbackUtil.getFeedback(result);
        return new PasswordAnalysis(
                feedback.getWarning(),
                feedback.getSuggestion(),
                result.getBasicScore(),
                me.gosimple.nbvcxz.scoring.TimeEstimate.getTimeToCrackFormatted(result, "ONLINE_UNTHROTTLED"),
                getTimeToHack(result),
                clearTextPassword
        );
    }

    /**
     * Produces a random eight-character password of letters, digits and symbols and analyses it
     * with the current password included in the estimator's dictionary.
     */
    public PasswordAnalysis generatePassword() {
        String clearTextPassword = Generator.generateRandomPassword(Generator.CharacterTypes.ALPHANUMERICSYMBOL, 8);
        return getPasswordAnalysis(clearTextPassword, true);
    }

    /**
     * Writes the statistics as JSON to the accountStatistics secure file; null is logged and
     * ignored.
     */
    private void saveAccountStatistics(AccountStatistics accountStatistics) {
        synchronized (ACCOUNT_STATISTICS_LOCK) {
            if (accountStatistics != null) {
                SecureFile secureFile = SecureFileSystem.getSecureFile("accountStatistics");
                secureFile.putJSON(accountStatistics.toJSON());
                secureFile.save();
            } else {
                LOG.log(Level.WARNING, "AccountStatistics was empty when attempting to save them");
            }
        }
    }

    /**
     * Loads statistics, replacing an unreadable file: a JSONException deletes it, and a fresh
     * default object is saved and returned, as happens when the file is empty. The nested save
     * re-enters ACCOUNT_STATISTICS_LOCK, which the thread already holds.
     */
    private AccountStatistics getAccountStatistics() {
        synchronized(ACCOUNT_STATISTICS_LOCK) {
            AccountStatistics result = null;
            SecureFile secureFile = SecureFileSystem.getSecureFile("accountStatistics");
            if (!secureFile.isEmpty()) {
                try {
                    result = AccountStatistics.fromJSON(secureFile.getJSONObject());
                } catch(JSONException ex) {
                    LOG.log(Level.WARNING, "Account Statistics file is corrupt, resting");
                    secureFile.delete();
                }
            } else {
                LOG.log(Level.FINE, "Need to create account statistics file");
            }

            if (result == null) {
                result = new AccountStatistics();
                saveAccountStatistics(result);
            }

            return result;
        }
    }

    public Long getAlias() {
        return alias;
    }

    /**
     * Makes an in-memory vault holding a new secp256k1 key pair; errors are logged and leave
     * keyVault as far as it got.
     */
    private void initKeyVault() {
        synchronized(KEY_VAULT_LOCK) {
            try {
                keyVault = KeyVault.getInstance();

                // Generate a keyPair
                KeyPairGenerator kpg = KeyPairGenerator.getInstance(KEYPAIR_GENERATOR_ALGORITHM, provider);
                kpg.initialize(new ECGenParameterSpec(CURVE));
                KeyPair ecKeyPair = kpg.generateKeyPair();

                // The alias is the current time in milliseconds at key creation.
                alias = MiviVia.getSystemCurrentTimeMillis();
                keyVault.setKeyEntry(alias, ecKeyPair.getPrivate(), ecKeyPair.getPublic());
            } catch(Exception ex) {
                LOG.log(Level.WARNING, "Error in init KeyVault", ex);
            }
        }
    }

    /**
     * Returns the held vault or fills it in: without a vault file a fresh key is generated through
     * reKey, otherwise the file is opened with passwordLock and alias is read from it. Any failure
     * leaves keyVault null and returns null.
     */
    private KeyVault getKeyVault() {
        synchronized(KEY_VAULT_LOCK) {
            if (keyVault != null) {
                return keyVault;
            } else {
                try {
                    // Now try to get the keys from the keystore file
                    keyVault = KeyVault.getInstance();
                    if (!KEY_VAULT_FILE.exists()) {
                        LOG.log(Level.INFO, "Need to create KeyVault");
                        // reKey fills the vault just assigned above, so it must come after the
                        // getInstance call.
                        reKey();
                    } else {
                        keyVault.load(provider, KEY_VAULT_FILE, passwordLock);
                        alias = keyVault.getCurrentAlias();
                    }
                } catch(Exception ex) {
                    LOG.log(Level.WARNING, "Error in getting KeyVault", ex);
                    keyVault = null;
                }
                return keyVault;
            }
        }
    }

    /**
     * Writes the vault to its file under passwordLock; with no password yet the write is skipped,
     * and write errors are only logged.
     */
    private void saveKeyVault() {
        synchronized(KEY_VAULT_LOCK) {
            try {
                if (passwordLock != null) { // Can't save if a password hasn't been set yet
                    keyVault.store(provider, KEY_VAULT_FILE, passwordLock);
                } else { // Ignore as password is not yet set
                    LOG.log(Level.INFO, "Ignore saveKeyVault, password not set yet");
                }
            } catch(Exception ex) {
                LOG.log(Level.SEVERE, "Failed to save keyVault", ex);
                ex.printStackTrace();
            }
        }
    }

    /**
     * Borrows an EC KeyFactory or builds one; this pool has no init step because a factory holds
     * no key.
     */
    private KeyFactory getKeyFactory() {
        KeyFactory keyFactory = keyFactories.poll();
        if (keyFactory == null) {
            try {
                keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM, provider);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        return keyFactory;
    }

    private void releaseKeyFactory(KeyFactory keyFactory) {
        keyFactories.add(keyFactory);
    }

    /**
     * Decodes a Base64 X.509 RSA public key with a new, unpooled KeyFactory; bad Base64, null
     * input or a bad key spec gives null, which the RSA verifier below turns into a false result
     * through InvalidKeyException.
     */
    public PublicKey extractGooglePublicKeyFromString(String publicKeyString) {
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA", provider);
            return keyFactory.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyString)));
        } catch (IllegalArgumentException | NullPointerException | InvalidKeySpecException | NoSuchAlgorithmException ex) {
            LOG.log(Level.SEVERE, "Error extracting public key", ex);
            return null;
        }
    }

    /**
     * Base64 wrapper over extractPublicKeyFromByteArray; malformed Base64 throws
     * IllegalArgumentException here, before the factory's catch applies.
     */
    public PublicKey extractPublicKeyFromString(String publicKeyString) {
        return extractPublicKeyFromByteArray (Base64.getDecoder().decode(publicKeyString));
    }

    /**
     * Parses X.509 SubjectPublicKeyInfo bytes into an EC public key with a pooled factory,
     * returning null on bad bytes; the factory goes back to the pool in every case.
     */
    public PublicKey extractPublicKeyFromByteArray(byte[] publicKey) {
        KeyFactory keyFactory = getKeyFactory();
        try {
            return keyFactory.generatePublic(new X509EncodedKeySpec(publicKey));
        } catch (IllegalArgumentException | NullPointerException | InvalidKeySpecException ex) {
            LOG.log(Level.SEVERE, "Error extracting public key", ex);
            return null;
        } finally {
            releaseKeyFactory(keyFactory);
        }
    }

    /**
     * Reads the encoded public key for the current alias straight from the held vault, so a loaded
     * vault is required.
     */
    public byte[] getEncodedPublicKey() {
        return keyVault.getEncodedPublicKey(alias);
    }

    /**
     * Records the endpoint ID in the vault and saves the vault at once, so the ID is written to
     * the file.
     */
    @SuppressWarnings("unused")
    public void setMyEndpointID(EndpointID myEndpointID) {
        LOG.log(Level.INFO, "SetMyEndpointID in KeyVault");
        getKeyVault().setMyEndpointID(myEndpointID);
        saveKeyVault();
    }

    public long getPasswordExpirationDate() {
        return passwordExpirationDate;
    }

    public EndpointID getMyEndpointID() {
        return getKeyVault().getMyEndpointID();
    }

    /**
     * Generates a new secp256k1 key pair under a fresh millisecond alias, records the endpoint ID,
     * saves the vault, then publishes a copy of this endpoint's signet carrying the new alias and
     * public key. Packets name an alias, and decryptTemporalKey takes that alias rather than
     * assuming the current one.
     */
    public void reKey() {
        synchronized (KEY_VAULT_LOCK) {
            try {
                LOG.log(Level.FINE, "ReKey");
                KeyPairGenerator kpg = KeyPairGenerator.getInstance(KEYPAIR_GENERATOR_ALGORITHM, provider);
                kpg.initialize(new ECGenParameterSpec(CURVE));

                KeyPair ecKeyPair = kpg.generateKeyPair();
                alias = MiviVia.getSystemCurrentTimeMillis();
                keyVault.setKeyEntry(alias, ecKeyPair.getPrivate(), ecKeyPair.getPublic());
                Endpoint endpoint = EndpointFactory.getMyEndpoint();
                keyVault.setMyEndpointID(endpoint.getEndpointID());
                // The vault is saved before the new signet is passed to EndpointFactory;
                // saveKeyVault skips the write while no password is set.
                saveKeyVault();
                Signet signet = endpoint.getSignet().createCopy();
                signet.setAlias(alias);
                signet.setEncodedPublicKey(ecKeyPair.getPublic().getEncoded());
                EndpointFactory.handlePutSignet(endpoint.getEndpointID(), signet);
            } catch(Exception ex) {
                LOG.log(Level.SEVERE, "Failed to reKey", ex);
            }
        }
    }

    /**
     * Borrows an AES generator set to 256-bit keys, or builds and counts a new one.
     */
    private KeyGenerator getTemporalKeyGenerator() {
        KeyGenerator keyGenerator = keyGenerators.poll();
        if (keyGenerator == null) {
            try {
                keyGenerator = KeyGenerator.getInstance(KEY_GENERATOR_ALGORITHM, provider);
                keyGenerator.init(AES_KEY_SIZE);
                LOG.log(Level.INFO, "Created keyGenerator {0}", totalKeyGenerators.incrementAndGet());
            } catch (NoSuchAlgorithmException e) {
                LOG.log(Level.SEVERE, "Failed to get key generator", e);
            }
        }
        return keyGenerator;
    }

    private void releaseKeyGenerator(KeyGenerator keyGenerator) {
        keyGenerators.add(keyGenerator);
    }

    /**
     * Draws AES keys until the first byte is nonzero; each draw fails that test with chance 1/256,
     * so a second draw is rare. The generator returns to the pool even if generation throws.
     */
    public SecretKey createTemporalKey() {
        KeyGenerator keyGenerator = getTemporalKeyGenerator();
        SecretKey result;
        try {
            do {
                result = keyGenerator.generateKey();
            } while(result.getEncoded()[0] == 0);   // Regenerate keys whose first byte is zero
        } finally {
            releaseKeyGenerator(keyGenerator);
        }
        return result;
    }

    /**
     * Borrows an ECIES cipher and initializes it for the recipient's public key; init errors are
     * only logged.
     */
    private Cipher getTemporalKeyEncrypter(PublicKey publicKey) {
        Cipher cipher = temporalKeyEncrypters.poll();
        try {
            if (cipher == null) {
                cipher = Cipher.getInstance(TEMPORAL_KEY_ALGORITHM, provider);
                LOG.log(Level.INFO, "Created temporalKeyEncrypter {0}", totalTemporalKeyEncrypters.incrementAndGet());
            }
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        } catch (NoSuchAlgorithmException| InvalidKeyException| NoSuchPaddingException e) {
            LOG.log(Level.SEVERE, "Failed to get payload temporal key encrypter", e);
        }
        return cipher;
    }

    private void releaseTemporalKeyEncrypter(Cipher cipher) {
        temporalKeyEncrypters.add(cipher);
    }

    /**
     * Borrows an ECIES cipher and initializes it with the vault's private key for the given alias,
     * not necessarily the current one; on failure the cipher comes back uninitialized, so doFinal
     * throws IllegalStateException, which decryptTemporalKey catches.
     */
    private Cipher getTemporalKeyDecrypter(long alias) {
        Cipher cipher = temporalKeyDecrypters.poll();
        try {
            if (cipher == null) {
                cipher = Cipher.getInstance(TEMPORAL_KEY_ALGORITHM, provider);
                LOG.log(Level.INFO, "Created temporalKeyDecrypter {0}", totalTemporalKeyDecrypters.incrementAndGet());
            }
            cipher.init(Cipher.DECRYPT_MODE, keyVault.getPrivateKey(alias));
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to get payload temporal key decrypter", e);
        }
        return cipher;
    }

    private void releaseTemporalKeyDecrypter(Cipher cipher) {
        temporalKeyDecrypters.add(cipher);
    }

    /**
     * Unwraps an ECIES-encrypted temporal key with the private key of the named alias and rebuilds
     * it as an AES key; any caught failure gives null.
     */
    public SecretKey decryptTemporalKey(Long alias, byte[] encryptedTemporalKey) {
        Cipher cipher = getTemporalKeyDecrypter(alias);
        try {
            byte[] encoded = cipher.doFinal(encryptedTemporalKey);
            return new SecretKeySpec(encoded, "AES");
        } catch(NullPointerException| IllegalBlockSizeException| BadPaddingException| IllegalStateException ex) {
            LOG.log(Level.SEVERE, "Failed to decrypt temporal key", ex);
        } finally {
            releaseTemporalKeyDecrypter(cipher);
        }
        return null;
    }

    /**
     * Wraps the temporal key for the holder of the given X.509 public key, so only that key's
     * private half can unwrap it.
     */
    public byte[] encryptTemporalKey(byte[] publicKey, SecretKey temporalKey) {
        Cipher cipher = getTemporalKeyEncrypter(extractPublicKeyFromByteArray(publicKey));
        try {
            return cipher.doFinal(temporalKey.getEncoded());
        } catch(NullPointerException| IllegalBlockSizeException| BadPaddingException ex) {
            LOG.log(Level.SEVERE, "Unable to encrypt temporal key", ex);
        } finally {
            releaseTemporalKeyEncrypter(cipher);
        }
        return temporalKey.getEncoded();
    }

    /**
     * Wraps the temporal key to this device's own current public key, so decryptTemporalKey with
     * the current alias can recover it later.
     */
    public byte[] encryptTemporalKey(SecretKey temporalKey) {
        Cipher cipher = getTemporalKeyEncrypter(keyVault.getPublicKey(alias));
        try {
            return cipher.doFinal(temporalKey.getEncoded());
        } catch(NullPointerException| IllegalBlockSizeException| BadPaddingException ex) {
            LOG.log(Level.SEVERE, "Unable to encrypt file temporal key", ex);
        } finally {
            releaseTemporalKeyEncrypter(cipher);
        }
        return temporalKey.getEncoded();
    }

    /**
     * Signs with the current alias's private key using SHA-256 with ECDSA; null means signing
     * failed.
     */
    public byte[] signDataWithMyKey(byte[] unSignedData) {
        Signature signer = getSigner();
        try {
            signer.update(unSignedData);
            return signer.sign();
        } catch(NullPointerException | SignatureException ex) {
            LOG.log(Level.SEVERE, "failed to sign validation request", ex);
        } finally {
            releaseSigner(signer);
        }
        return null;
    }

    /**
     * Verifies an ECDSA signature over the data with the given encoded public key; a null key
     * returns false without borrowing a verifier, and parse or verify errors also give false.
     */
    public boolean verifySignedData(byte[] encodedPublicKey, byte[] unSignedData, byte[] signatureOfUnSignedData) {
        if (encodedPublicKey != null) {
            Signature verifier = getVerifier();
            try {
                verifier.initVerify(extractPublicKeyFromByteArray(encodedPublicKey));
                verifier.update(unSignedData);
                return verifier.verify(signatureOfUnSignedData);
            } catch (InvalidKeyException | SignatureException | NullPointerException| IllegalStateException ex) {
                LOG.log(Level.SEVERE, "ValidationRequest Signature failure", ex);
            } finally {
                releaseVerifier(verifier);
            }
        }
        return false;
    }

    /**
     * Stores the core key for a federation and saves the vault only when the vault reports a
     * change.
     */
    public void setCoreEncodedPublicKey(FederationID coreFederationID, byte[] encodedPublicKey) {
        synchronized (KEY_VAULT_LOCK) {
            if (getKeyVault().setCoreEncodedPublicKey(coreFederationID, encodedPublicKey)) {
                saveKeyVault();
            }
        }
    }

    public boolean isCoreEncodedPublicKey() {
        synchronized (KEY_VAULT_LOCK) {
            return getKeyVault().isCoreEncodedPublicKey();
        }
    }

    public byte[] getCoreEncodedPublicKey() {
        synchronized (KEY_VAULT_LOCK) {
            return getKeyVault().getCoreEncodedPublicKey();
        }
    }

    public byte[] getCoreEncodedPublicKey(FederationID federationID) {
        synchronized (KEY_VAULT_LOCK) {
            return getKeyVault().getCoreEncodedPublicKey(federationID);
        }
    }

    /**
     * Checks a two-link chain: the given owner key must have signed the hashed address, and the
     * stored core key must have signed that owner signature. A null owner key or no stored core
     * key returns false before any verifier is borrowed.
     */
    public boolean verifySignedEmailAddress(byte[] encodedPublicKey, SignedEmailAddress signedEmailAddress) {
        if (encodedPublicKey != null && isCoreEncodedPublicKey()) {
            Signature verifier = getVerifier();
            try {
                try {
                    // Verify that the EmailAddress has been signed by the federationID
                    verifier.initVerify(extractPublicKeyFromByteArray(encodedPublicKey));
                    verifier.update(signedEmailAddress.hashedEmailAddress.getBytes());
                    if (!verifier.verify(signedEmailAddress.signatureOfHashedEmailAddress)) {
                        LOG.log(Level.WARNING, "Email address {0} owner signature failure");
                        return false;
                    }

                    // Verify that the keyVault has signed the emailAddress owners signature
                    verifier.initVerify(extractPublicKeyFromByteArray(getCoreEncodedPublicKey()));
                    verifier.update(signedEmailAddress.signatureOfHashedEmailAddress);
                    boolean result = verifier.verify(signedEmailAddress.signatureOfSignatureOfHashedEmailAddress);
                    if (!result) {
                        LOG.log(Level.WARNING, "Email address {0} core signature failure");
                    }
                    return result;
                } catch (InvalidKeyException | SignatureException | NullPointerException | IllegalStateException ex) {
                    LOG.log(Level.SEVERE, "ValidationRequest Signature failure", ex);
                    return false;
                }
            } finally {
                releaseVerifier(verifier);
            }
        }
        LOG.log(Level.SEVERE, "ValidateRequest Signature failure, keys missing");
        return false;
    }

    /**
     * A stored core key for the federation is used alone; otherwise every member endpoint's key is
     * collected, and no members gives an empty list.
     */
    private List<byte[]> getAssociatedPublicKeys(FederationID federationID) {
        List<byte[]> result = new ArrayList<>();
        byte[] encodedPublicKey = getKeyVault().getCoreEncodedPublicKey(federationID);
        if (encodedPublicKey != null) {
            result.add(encodedPublicKey);
        } else {
            EndpointFactory.getFederationMembers(federationID).forEach(endpoint -> {
                result.add(endpoint.getEncodedPublicKey());
            });
        }
        return result;
    }

    /**
     * The tag is valid if any key tied to its owner verifies the signature; an empty key list
     * gives false.
     */
    public boolean isStarTagValid(Tag tag, byte[] unSignedData) {
        for(byte[] encodedPublicKey : getAssociatedPublicKeys(tag.ownerID)) {
            if (verifySignedData(encodedPublicKey, unSignedData, tag.signature)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Derives a 32-byte AES key with HKDF-SHA256 from the signet's alias (8 bytes, big-endian)
     * followed by its encoded public key, so the same signet always yields the same key; e.g. an
     * 88-byte public key makes a 96-byte input.
     */
    private SecretKey deriveSecretKey(Signet signet) {
        byte[] publicKey = signet.getEncodedPublicKey();
        byte[] array = new byte[publicKey.length + 8];
        ByteBuffer bb = ByteBuffer.wrap(array);
        bb.putLong(signet.getAlias());
        bb.put(publicKey);
        HKDFBytesGenerator hkdfBytesGenerator = new HKDFBytesGenerator(new SHA256Digest());
        hkdfBytesGenerator.init(new HKDFParameters(array, MAGIC, SPELL));
        byte[] output = new byte[32];
        hkdfBytesGenerator.generateBytes(output, 0, output.length);
        return new SecretKeySpec(output, "AES");
    }

    /**
     * Encrypts the UTF-8 JSON with the key derived from the signet; decryption needs a signet with
     * the same alias and public key.
     */
    public byte[] encryptValidationRequest(String jsonString, Signet signet) {
        SecretKey secretKey = deriveSecretKey(signet);
        Cipher cipher = getPayloadEncrypter(secretKey);
        try {
            return cipher.doFinal(jsonString.getBytes(StandardCharsets.UTF_8));
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            LOG.log(Level.WARNING, "Failed to encrypt validation request", e);
        } finally {
            releasePayloadEncrypter(cipher);
        }
        return null;
    }

    /**
     * Mirror of encryptValidationRequest; padding or block errors, as from a key derived from
     * another signet, give null.
     */
    public String decryptValidationRequest(byte[] cipherText, Signet signet) {
        SecretKey secretKey = deriveSecretKey(signet);
        Cipher cipher = getPayloadDecrypter(secretKey);
        try {
            byte[] clearText = cipher.doFinal(cipherText);
            return new String(clearText);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            LOG.log(Level.WARNING, "Failed to decrypt validation request", e);
        } finally {
            releasePayloadDecrypter(cipher);
        }
        return null;
    }

    /**
     * Borrows an AES cipher and initializes it for encryption with the given key; returns null
     * when init fails.
     */
    private Cipher getPayloadEncrypter(SecretKey temporalKey) {
        Cipher cipher = payloadEncrypters.poll();
        try {
            if (cipher == null) {
                cipher = Cipher.getInstance(CIPHER_ALGORITHM, provider);
                LOG.log(Level.INFO, "Created payloadEncrypter {0}", totalPayloadEncrypters.incrementAndGet());
            }
            cipher.init(Cipher.ENCRYPT_MODE, temporalKey);
            return cipher;
        } catch (NullPointerException | InvalidKeyException| NoSuchPaddingException| NoSuchAlgorithmException ex) {
            LOG.log(Level.SEVERE, "Failed to get payload encrypter", ex);
        }
        return null;
    }

    private void releasePayloadEncrypter(Cipher cipher) {
        payloadEncrypters.add(cipher);
    }

    /**
     * Borrows an AES cipher and initializes it for decryption with the given key; returns null
     * when init fails, and callers hand it back with releasePayloadDecrypter.
     */
    public Cipher getPayloadDecrypter(SecretKey temporalKey) {
        Cipher cipher = payloadDecrypters.poll();
        try {
            if (cipher == null) {
                cipher = Cipher.getInstance(CIPHER_ALGORITHM, provider);
                LOG.log(Level.INFO, "Created payloadDecrypter {0}", totalPayloadDecrypters.incrementAndGet());
            }
            cipher.init(Cipher.DECRYPT_MODE, temporalKey);
            return cipher;
        } catch (NullPointerException | InvalidKeyException| NoSuchPaddingException| NoSuchAlgorithmException ex) {
            LOG.log(Level.SEVERE, "Failed to get payload decrypter", ex);
        }
        return null;
    }

    public void releasePayloadDecrypter(Cipher cipher) {
        payloadDecrypters.add(cipher);
    }

    /**
     * Encrypts the string's bytes in the platform default charset with the temporal key; on a
     * caught failure a one-byte array holding zero is returned rather than null.
     */
    public byte[] encryptPayload(SecretKey temporalKey, String plainText) {
        Cipher cipher = getPayloadEncrypter(temporalKey);
        try {
            return cipher.doFinal(plainText.getBytes());
        } catch(NullPointerException| IllegalBlockSizeException| BadPaddingException ex) {
            LOG.log(Level.SEVERE, "Unable to encrypt payload", ex);
        } finally {
            releasePayloadEncrypter(cipher);
        }
        return new byte[] {0};
    }

    /**
     * Same as the String form, for bytes the caller has already compressed.
     */
    public byte[] encryptPayload(SecretKey temporalKey, byte[] compressedPlainText) {
        Cipher cipher = getPayloadEncrypter(temporalKey);
        try {
            return cipher.doFinal(compressedPlainText);
        } catch(NullPointerException| IllegalBlockSizeException| BadPaddingException ex) {
            LOG.log(Level.SEVERE, "Unable to encrypt payload", ex);
        } finally {
            releasePayloadEncrypter(cipher);
        }
        return new byte[] {0};
    }

    /**
     * Unwraps the packet's temporal key with the alias it names, decrypts the payload with AES,
     * and inflates it to its recorded uncompressed length when flagged compressed; null on any
     * caught failure, including a key that cannot be unwrapped.
     */
    public String decryptPayload(Packet packet) {
        SecretKey secretKey = decryptTemporalKey(packet.getAlias(), packet.getEncryptedTemporalKey());
        if (secretKey != null) {
            Cipher cipher = getPayloadDecrypter(decryptTemporalKey(packet.getAlias(), packet.getEncryptedTemporalKey()));
            try {
                if (packet.isPayloadCompressed()) {
                    return Utils.decompressString(cipher.doFinal(packet.getEncryptedPayload()), packet.getUncompressedLength());
                } else {
                    return new String(cipher.doFinal(packet.getEncryptedPayload()));
                }
            } catch (NullPointerException| IllegalBlockSizeException| BadPaddingException| IllegalStateException ex) {
                LOG.log(Level.SEVERE, "Unable to decrypt payload", ex);
            } finally {
                releasePayloadDecrypter(cipher);
            }
        } else {
            LOG.log(Level.SEVERE, "Unable to decrypt payload due to bad temporal key");
        }
        return null;
    }

    /**
     * Same steps for a stored payload vault; the cipher is released only if one was obtained.
     */
    public String decryptPayload(PayloadVault vault) {
        Cipher cipher = getPayloadDecrypter(decryptTemporalKey(vault.getAlias(), vault.getEncryptedTemporalKey()));
        try {
            if (vault.isPayloadCompressed()) {
                return Utils.decompressString(cipher.doFinal(vault.getEncryptedPayload()), vault.getUncompressedLength());
            } else {
                return new String(cipher.doFinal(vault.getEncryptedPayload()));
            }
        } catch (NullPointerException| IllegalBlockSizeException| BadPaddingException| IllegalStateException ex) {
            LOG.log(Level.SEVERE, "Unable to decrypt file payload", ex);
        } finally {
            if (cipher != null) {
                releasePayloadDecrypter(cipher);
            }
        }
        return null;
    }

    /**
     * Borrows a Signature and initializes it for signing with the current alias's private key,
     * loading the vault if needed; null on failure.
     */
    private Signature getSigner() {
        Signature signer = signers.poll();
        try {
            if (signer == null) {
                signer = Signature.getInstance(SIGNATURE_ALGORITHM, provider);
                LOG.log(Level.INFO, "Created signer {0}", totalSigners.incrementAndGet());
            }
            signer.initSign(getKeyVault().getPrivateKey(alias));
            return signer;
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to get signer", ex);
        }
        return null;
    }

    private void releaseSigner(Signature signer) {
        signers.add(signer);
    }

    /**
     * Verifiers share the signer pool and counter; callers call initVerify before use, which
     * replaces any signing state left by the previous borrower.
     */
    private Signature getVerifier() {
        Signature verifier = signers.poll();
        try {
            if (verifier == null) {
                verifier = Signature.getInstance(SIGNATURE_ALGORITHM, provider);
                LOG.log(Level.INFO, "Created signer {0}", totalSigners.incrementAndGet());
            }
            return verifier;
        } catch (NullPointerException| NoSuchAlgorithmException ex) {
            LOG.log(Level.SEVERE, "Failed to get signer", ex);
        }
        return null;
    }

    private void releaseVerifier(Signature verifier) {
        releaseSigner(verifier);
    }

    /**
     * Signs the encrypted payload bytes, not the plaintext, and stores the signature on the
     * packet; verifySignature checks the same bytes.
     */
    public void signEncryptedPayload(Packet packet) {
        Signature signer = getSigner();
        try {
            signer.update(packet.getEncryptedPayload());
            packet.setSourceSignature(signer.sign());
        } catch(NullPointerException | SignatureException ex) {
            LOG.log(Level.SEVERE, "failed to sign packet", ex);
        } finally {
            releaseSigner(signer);
        }
    }

    /**
     * Accepts a temporal key the first time its Arrays.hashCode is seen among the last 256 and
     * records it; a repeat, any key with an equal hash, or null is refused.
     */
    private synchronized boolean checkTemporalKey(byte[] temporalKey) {
        if (temporalKey != null) {
            int value = Arrays.hashCode(temporalKey);
            if (TEMPORAL_KEY_HASH.containsKey(value)) {
                return false;  // DUPLICATE (could be attack)
            } else {
                TEMPORAL_KEY_HASH.put(value, true);
                return true;
            }
        }
        LOG.log(Level.WARNING, "Null temporal key detected");
        return false;
    }

    /**
     * Verifies a Base64 SHA1withRSA signature over the content's bytes with an RSA key given as
     * Base64 X.509; a key that fails to parse arrives as null, and initVerify's
     * InvalidKeyException yields false.
     */
    public boolean verifyGooglePlaySignature(String publicKeyString, String signature, String signedContent) {
        try {
            LOG.log(Level.FINE, "Verifying google play signature");
            Signature sign = Signature.getInstance("SHA1withRSA", provider);
            sign.initVerify(extractGooglePublicKeyFromString(publicKeyString));
            sign.update(signedContent.getBytes());
            if (sign.verify(Base64.getDecoder().decode(signature))) {
                return true;
            } else {
                LOG.log(Level.WARNING, "Google play signature failed {0} -> {1}", new Object[] {signedContent, signature});
            }
        } catch(InvalidKeyException | NoSuchAlgorithmException | SignatureException ex) {
            LOG.log(Level.WARNING, "Signature is invalid");
        }
        return false;
    }

    public Signet getSignet(Packet packet) {
        return getSignet(packet.getSourceID());
    }

    /**
     * Prefers the signet of a known endpoint and otherwise falls back to the salutation cache.
     */
    public Signet getSignet(EndpointID endpointID) {
        Endpoint endpoint = EndpointFactory.getEndpoint(endpointID);
        if (endpoint == null) {
            return SalutationManager.getInstance().getSignetFromCache(endpointID);
        } else {
            return endpoint.getSignet();
        }
    }

    /**
     * Refuses replays first, then verifies the source signature. The temporal key is recorded
     * before the signature check, so a second copy of a packet is refused even when the first
     * failed verification.
     */
    public boolean validatePacket(Packet packet) {
        if (!checkTemporalKey(packet.getEncryptedTemporalKey())) {
            LOG.log(Level.WARNING, "Duplicate temporal key detected");
            return false;
        }
        return verifySignature(getSignet(packet), packet);
    }

    /**
     * Signs the encrypted payload as a relaying endpoint and returns the signature instead of
     * setting it on the packet.
     */
    public byte[] getIntermediateSignature(Packet packet) {
        Signature signer = getSigner();
        try {
            signer.update(packet.getEncryptedPayload());
            return signer.sign();
        } catch(NullPointerException | SignatureException ex) {
            LOG.log(Level.SEVERE, "failed to sign packet", ex);
        } finally {
            releaseSigner(signer);
        }
        return null;
    }

    /**
     * Checks the packet's intermediate signature over the encrypted payload against the named
     * intermediate's signet; an unknown intermediate or any caught failure gives false and is
     * logged.
     */
    public boolean validateIntermediateSignature(EndpointID intermediateEndpointID, Packet packet) {
        Signet signet = getSignet(intermediateEndpointID);
        if (signet != null) {
            Signature verifier = getVerifier();
            try {
                verifier.initVerify(extractPublicKeyFromByteArray(signet.getEncodedPublicKey()));
                verifier.update(packet.getEncryptedPayload());
                return verifier.verify(packet.getIntermediateSignature());
            } catch (InvalidKeyException | SignatureException | NullPointerException|IllegalStateException ex) {
                LOG.log(Level.SEVERE, "Intermediate signature failure -> " + intermediateEndpointID, ex);
            } finally {
                releaseVerifier(verifier);
            }
        }
        LOG.log(Level.SEVERE, "Packet received from unknown intermediate {0}", intermediateEndpointID);
        return false;
    }

    /**
     * Checks the packet's source signature over the encrypted payload with the signet's public
     * key; caught errors also fall through to the unknown-source log line and false.
     */
    public boolean verifySignature(Signet signet, Packet packet) {
        if (signet != null) {
            Signature verifier = getVerifier();
            try {
                verifier.initVerify(extractPublicKeyFromByteArray(signet.getEncodedPublicKey()));
                verifier.update(packet.getEncryptedPayload());
                return verifier.verify(packet.getSourceSignature());
            } catch (InvalidKeyException | SignatureException | NullPointerException|IllegalStateException ex) {
                LOG.log(Level.SEVERE, "Signature failure -> " + packet.getSourceID(), ex);
            } finally {
                releaseVerifier(verifier);
            }
        }
        LOG.log(Level.SEVERE, "Packet received from unknown source {0}", packet.getSourceID());
        return false;
    }

    /**
     * Produces salt$hash, both Base64: a 32-byte random salt (44 characters) and the 32-byte HKDF
     * output (44 characters). Base64 has no dollar sign, so validateHashedPassword can split on
     * it.
     */
    public String createHashedPassword(String password) {
        try {
            byte[] salt = new SecureRandom().generateSeed(HASH_SALT_LENGTH);
            return Base64.getEncoder().encodeToString(salt) + '$' + hash(password, salt);
        } catch(NoSuchAlgorithmException | InvalidKeySpecException ex) {
            return password;
        }
    }

    /**
     * Hashes the lower-cased address with the fixed EMAIL_SALT, so User@Host and user@host give
     * the same value and hashes can be compared between calls.
     */
    public String hashEmailAddress(String emailAddress) {
        try {
            return hash(emailAddress.toLowerCase(), EMAIL_SALT);
        } catch(NoSuchAlgorithmException | InvalidKeySpecException ex) {
            return emailAddress;
        }
    }

    /**
     * Re-hashes the clear text with the stored salt and compares the Base64 strings; null, or text
     * without exactly one dollar sign, gives false. An empty clear text makes hash throw
     * IllegalArgumentException, which is not caught here.
     */
    public boolean validateHashedPassword(String clearText, String hashedText) {
        if (hashedText != null) {
            try {
                String[] saltAndHash = hashedText.split("\\$");
                if (saltAndHash.length != 2) {
                    return false;
                }
                String hashOfInput = hash(clearText, Base64.getDecoder().decode(saltAndHash[0]));
                return hashOfInput.equals(saltAndHash[1]);
            } catch(NoSuchAlgorithmException | InvalidKeySpecException e) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * One HKDF-SHA256 pass with the password's bytes as input keying material, the given salt, and
     * HKDF_INFO, giving 32 bytes encoded as 44 Base64 characters; null or empty input throws.
     */
    @SuppressWarnings("CodeBlock2Expr")
    String hash(String password, byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
        if (password == null || password.isEmpty())
            throw new IllegalArgumentException("Empty passwords are not supported.");

        HKDFBytesGenerator hkdfBytesGenerator = new HKDFBytesGenerator(new SHA256Digest());
        hkdfBytesGenerator.init(new HKDFParameters(password.getBytes(), salt, HKDF_INFO));
        byte[] output = new byte[32];
        hkdfBytesGenerator.generateBytes(output, 0, output.length);
        return Base64.getEncoder().encodeToString(output);
    }

    /**
     * Completion flags set by the zeroization worker threads and polled by doZeroization; volatile
     * so the polling thread sees their writes.
     */
    private volatile boolean conversationDone = false;
    private volatile boolean messageDone = false;

    /**
     * On a background thread, sends this endpoint a fraud notification, waits five seconds, then
     * wipes everything with doZeroization.
     */
    public void handleFraud(Reason reason) {
        new Thread(() -> {
            MiviVia.getInstance().sendSystemNotification(EndpointFactory.getMyEndpointID(), Notification.fraud(reason));
            try {
                TimeUnit.SECONDS.sleep(5L);
            } catch (InterruptedException ignore) {}

            doZeroization();
        }).start();
    }

    /**
     * Wipes in a fixed order: asks the replicator to zeroize, waits 500 ms, clears conversations
     * and messages in parallel, then endpoints, then the secure file system, and finally deletes
     * the user home and exits. It blocks the calling thread throughout.
     */
    public void doZeroization() {
        SignalBarrier signalBarrier = new SignalBarrier();

        Transporter transporter = Transporter.getInstance();
        Payload payload = Payload.zeroize(EndpointFactory.getMyEndpointID());
        transporter.sendToReplicator(payload, payload.toString());
        try {
            TimeUnit.MILLISECONDS.sleep(500);
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        new Thread(() -> {
            try {
                // Zeroize Conversations
                ConversationFactory.zeroize();
                conversationDone = true;
                LOG.log(Level.FINE, "Conversations Zeroized");
            } catch (Exception ex1) {
                ex1.printStackTrace();
                // The flag is set even on failure, so the wait loop below can end.
                conversationDone = true;
            }
        }, "Zeroize Conversations").start();

        new Thread(() -> {
            try {
                // Zeroize Messages
                MessageFactory.zeroize();
                messageDone = true;
                LOG.log(Level.FINE, "Messages Zeroized");
            } catch (Exception ex1) {
                ex1.printStackTrace();
                messageDone = true;
            }
        }, "Zeroize Messages").start();

        // Polls once a second until both parallel wipes report done; endpoints are wiped only
        // after conversations and messages.
        while( !(conversationDone && messageDone)) {
            try {
                TimeUnit.SECONDS.sleep(1);
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }

        new Thread(() -> {
            try {
                // Zeroize Endpoints
                EndpointFactory.zeroize();
                signalBarrier.signal();
                LOG.log(Level.FINE, "Endpoints Zeroized");
            } catch (Exception ex1) {
                ex1.printStackTrace();
            }
        }, "Zeroize Endpoints").start();

        try {
            // Passes a 20-second bound to the barrier for the endpoint wipe; exceptions from the
            // wait are printed and the wipe continues.
            signalBarrier.awaitNanos(TimeUnit.SECONDS.toNanos(20));
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        // Zeroize (Secure) File System
        new Thread(() -> {
            try {
                SecureFileSystem.zeroize();
                signalBarrier.signal();
                LOG.log(Level.FINE, "Secure File System Zeroized");
            } catch (Exception ex1) {
                ex1.printStackTrace();
            }
        }, "Zeroize Secure File System").start();

        // Wait 3 seconds for all of the file systems to finish zeroization
        try {
            signalBarrier.awaitNanos(TimeUnit.SECONDS.toNanos(3));
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        try {
            // The user home is deleted whether or not the earlier steps finished, and MiviVia.exit
            // follows.
            Utils.deleteDirectory(MiviVia.getUserHome());   //delete the directory if it exists
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        System.out.println("System wiped");
        MiviVia.exit();
    }

    /**
     * Runs the wipe only when the zeroizer password matches, serialized by ZEROIZATION_LOCK; a
     * disabled zeroizer password makes validateZeroizationPassword throw instead of returning
     * false.
     */
    public void zeroize(String clearTextPassword) {
        synchronized (ZEROIZATION_LOCK) {
            if (validateZeroizationPassword(clearTextPassword)) {
                LOG.log(Level.FINE, "Starting zeroization");
                doZeroization();
            } else {
                LOG.log(Level.WARNING, "Zeroization password failed");
            }
        }
    }

    public void shakeDetected() {
        LOG.log(Level.WARNING, "SHAKE DETECTED");
    }

    /**
     * Compares against the salted hash stored in the trigger model; allowed only while the
     * password trigger is enabled.
     */
    public boolean validateZeroizationPassword(String password) {
        ZeroizerTriggerModel model = getZeroizerTriggerModel();
        if (model.getPasswordEnabled()) {
            return validateHashedPassword(password, model.getTriggerPassword());
        } else {
            throw new MiviViaException("Cannot zeroize! Password is not enabled!");
        }
    }

    /**
     * Loads the trigger model, replacing an unreadable file: a JSONException deletes it, and a
     * default model is saved and returned, as happens when the file is empty.
     */
    private ZeroizerTriggerModel getZeroizerTriggerModel() {
        synchronized (ZEROIZER_TRIGGER_MODEL_LOCK) {
            ZeroizerTriggerModel result = null;
            SecureFile secureFile = SecureFileSystem.getSecureFile("zeroizerTriggerModel");
            if (!secureFile.isEmpty()) {
                try {
                    result = ZeroizerTriggerModel.fromJSON(secureFile.getJSONObject());
                } catch(JSONException ex) {
                    LOG.log(Level.WARNING, "ZeroizerTriggerModel is corrupt, resetting");
                    secureFile.delete();
                }
            } else {
                LOG.log(Level.FINE, "Need to create zeroization trigger model");
            }

            if (result == null) {
                result = new ZeroizerTriggerModel();
                saveZeroizerTriggerModel(result);
            }

            return result;
        }
    }

    /**
     * Saves the model only when setTriggerPassword returns true; the nested load and save re-enter
     * the monitor this thread already holds.
     */
    public void setZeroizerPassword(String clearTextPassword) {
        synchronized (ZEROIZER_TRIGGER_MODEL_LOCK) {
            ZeroizerTriggerModel model = getZeroizerTriggerModel();
            if (model.setTriggerPassword(clearTextPassword)) {
                saveZeroizerTriggerModel(model);
            }
        }
    }

    public void setZeroizerPasswordEnabled(boolean state) {
        synchronized (ZEROIZER_TRIGGER_MODEL_LOCK) {
            ZeroizerTriggerModel model = getZeroizerTriggerModel();
            if (model.setPasswordEnabled(state)) {
                saveZeroizerTriggerModel(model);
            }
        }
    }

    /**
     * Set means the stored trigger password string is non-empty.
     */
    public boolean isZeroizerPasswordSet() {
        return !getZeroizerTriggerModel().getTriggerPassword().isEmpty();
    }

    public boolean isZeroizerPasswordEnabled() {
        return getZeroizerTriggerModel().getPasswordEnabled();
    }

    /**
     * Null is ignored; otherwise the model is written to the zeroizerTriggerModel secure file.
     */
    private void saveZeroizerTriggerModel(ZeroizerTriggerModel model) {
        if (model != null) {
            synchronized (ZEROIZER_TRIGGER_MODEL_LOCK) {
                SecureFile secureFile = SecureFileSystem.createSecureFile("zeroizerTriggerModel");
                secureFile.putJSON(model.toJSON());
                secureFile.save();
            }
        }
    }

    /**
     * Invites the federation into this device's jumpgate conversation, marks recovery enabled, and
     * posts this endpoint's container unless one is already there.
     */
    public void putMyPasswordRecoveryProvider(FederationID federationID) {
        // Add federationID to jumpgate conversation
        Conversation conversation = ConversationFactory.getMyJumpgateConversation();
        ConversationFactory.inviteSubscribersToConversation(
                conversation.getConversationID(),
                Collections.singletonList(federationID),
                MiviVia.getSystemCurrentTimeMillis()
        );
        File file = new File(RECOVERY_ENABLED_ABSOLUTE_PHYSICAL_PATH_NAME);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (Exception ignored) {
            }
        }
        EndpointID myEndpointID = EndpointFactory.getMyEndpointID();
        for (MessageID messageID : conversation.getAllMessageReferences()) {
            Message message = MessageFactory.getMessage(messageID);
            if (message != null) {
                HyperContent hyperContent = message.getHyperContent();
                if (hyperContent != null) {
                    JumpgateContainer jumpgateContainer = hyperContent.getJumpgateContainer();
                    if (myEndpointID.equals(jumpgateContainer.endpointID)) {
                        // Already recorded the beacon
                        return;
                    }
                }
            }
        }

        // Did not find my beacon so record it
        // Save this password as a recovery password
        JumpgateContainer modifiedJumpgateContainer = new JumpgateContainer(
                EndpointFactory.getMyEndpointID(),
                generateJumpgateSecret(KEY_VAULT_FILE),
                encryptRecoveryPassword()
        );
        HyperContent modifiedHyperContent = new HyperContent(new BodyPart(modifiedJumpgateContainer));
        MessageFactory.createMessage(conversation.getConversationID(), modifiedHyperContent, MessageType.normal, true, null);
    }

    /**
     * Encrypts the current password with AES under the first 32 characters of the vault-file
     * secret used as key bytes, and returns the ciphertext in Base32. The secret is the Base32 of
     * a 20-byte SHA-1 digest, exactly 32 characters, giving a 256-bit key; an empty secret gives
     * an empty string.
     */
    public String encryptRecoveryPassword() {
        String x = generateJumpgateSecret(KEY_VAULT_FILE);
        if (!x.isEmpty()) { // Success
            byte[] encoded = x.substring(0, 32).getBytes();
            SecretKey secretKey = new SecretKeySpec(encoded, "AES");
            byte[] encryptedRecoveryPassword = encryptPayload (secretKey, new String(passwordLock));
            return toBase32(encryptedRecoveryPassword);
        } else {
            return "";
        }
    }

    /**
     * Reverses encryptRecoveryPassword with a fresh, unpooled cipher; it succeeds only while the
     * vault file has the same bytes as when the password was encrypted. A wrong key gives null; an
     * empty secret makes substring throw, which validatePassword catches.
     */
    public String decryptRecoveryPassword(String base32String) {
        byte[] encryptedRecoveryPassword = fromBase32(base32String);
        byte[] encoded = generateJumpgateSecret(KEY_VAULT_FILE).substring(0, 32).getBytes();

        SecretKey secretKey = new SecretKeySpec(encoded, "AES");
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM, provider);
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            return new String(cipher.doFinal(encryptedRecoveryPassword));
        } catch(NoSuchAlgorithmException| NoSuchPaddingException| InvalidKeyException| IllegalBlockSizeException| BadPaddingException ex) {
            LOG.log(Level.SEVERE, "Unable to decrypt recovery password", ex);
        }
        return null;
    }

    /**
     * Removes the federation from the jumpgate conversation's subscribers and deletes the recovery
     * marker once no provider is left.
     */
    public void removeMyPasswordRecoveryProvider(FederationID federationID) {
        ConversationFactory.handleDeleteSubscribersFromConversation(
                ConversationFactory.getMyJumpgateConversationID(),
                Collections.singletonList(federationID),
                MiviVia.getSystemCurrentTimeMillis(),
                true
        );
        // If removing the last recovery provider then remove the recovery file
        if (getMyPasswordRecoveryProviders().isEmpty()) {
            purgeRecoveryFile();
        }
    }

    /**
     * Deletes the recovery marker if present, which turns isPasswordRecoveryEnabled false.
     */
    public void purgeRecoveryFile() {
        File file = new File(RECOVERY_ENABLED_ABSOLUTE_PHYSICAL_PATH_NAME);
        if (file.exists()) {
            file.delete();
        }
    }

    public ConversationID getMyPasswordRecoveryConversationID() {
        return ConversationFactory.getMyJumpgateConversation().getConversationID();
    }

    /**
     * Providers are the other subscribers of this device's jumpgate conversation.
     */
    public List<FederationID> getMyPasswordRecoveryProviders() {
        return ConversationFactory.getMyJumpgateConversation().getOtherSubscriberReferences();
    }

    /**
     * Pending providers are the federations invited to the jumpgate conversation.
     */
    public List<FederationID> getMyPendingPasswordRecoveryProviders() {
        return ConversationFactory.getMyJumpgateConversation().getInvitedFederationIDs();
    }

    /**
     * Recovery counts as enabled while the marker file exists, whatever the conversation holds.
     */
    public boolean isPasswordRecoveryEnabled() {
        return new File(RECOVERY_ENABLED_ABSOLUTE_PHYSICAL_PATH_NAME).exists();
    }

    public boolean isMyPasswordRecoveryProvider(FederationID federationID) {
        return getMyPasswordRecoveryProviders().contains(federationID);
    }

    public boolean isMyPendingPasswordRecoveryProvider(FederationID federationID) {
        return getMyPendingPasswordRecoveryProviders().contains(federationID);
    }

    /**
     * Finds the container another endpoint left with this device: resolves the endpoint's
     * federation, scans jumpgate conversations that federation owns, and returns the first message
     * whose container names this exact endpoint; null when the federation is unknown or nothing
     * matches.
     */
    @SuppressWarnings("ConstantConditions")
    private JumpgateContainer getJumpgateContainerFor(EndpointID endpointID) {
        FederationID federationID = EndpointFactory.getFederationID(endpointID);
        if (federationID != null) {
            List<ConversationID> conversationIDs = ConversationFactory.getAllConversationIDsByType(ConversationType.jumpGate);
            for (ConversationID conversationID : conversationIDs) {
                if (conversationID.isOwner(federationID)) {
                    Conversation conversation = ConversationFactory.getConversation(conversationID);
                    if (conversation != null) {
                        for (MessageID messageID : conversation.getAllMessageReferences()) {
                            Message message = MessageFactory.getMessage(messageID);
                            if (message != null) {
                                HyperContent hyperContent = message.getHyperContent();
                                if (hyperContent != null) {
                                    JumpgateContainer jumpgateContainer = hyperContent.getJumpgateContainer();
                                    if (jumpgateContainer.endpointID.equals(endpointID)) {
                                        return jumpgateContainer;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * True when this device holds a container for that exact endpoint.
     */
    @SuppressWarnings("RedundantLabeledSwitchRuleCodeBlock")
    public boolean amIAPasswordRecoveryProviderFor(EndpointID endpointID) {
        synchronized(RECOVERY_LOCK) {
            JumpgateContainer jumpgateContainer = getJumpgateContainerFor(endpointID);
            return jumpgateContainer != null;
        }
    }

    /**
     * True as soon as any locally known jumpgate conversation is owned by the federation, without
     * looking at its messages.
     */
    @SuppressWarnings("RedundantLabeledSwitchRuleCodeBlock")
    public boolean amIAPasswordRecoveryProviderFor(FederationID federationID) {
        synchronized(RECOVERY_LOCK) {
            List<ConversationID> conversationIDs = ConversationFactory.getAllConversationIDsByType(ConversationType.jumpGate);
            for (ConversationID conversationID : conversationIDs) {
                if (conversationID.isOwner(federationID)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Recovery mode is the existence of the force-change marker file, so it survives restarts.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    private boolean isExpectRecoveryPassword() {
        return new File(FORCE_CHANGE_PASSWORD_ABSOLUTE_PHYSICAL_PATH_NAME).exists();
    }

    /**
     * Creates or deletes the marker; errors while creating are ignored, which leaves recovery mode
     * off.
     */
    @SuppressWarnings({"EmptyCatchBlock", "ResultOfMethodCallIgnored"})
    public void setExpectRecoveryPassword(boolean state) {
        File file = new File(FORCE_CHANGE_PASSWORD_ABSOLUTE_PHYSICAL_PATH_NAME);
        if (state) {
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (Exception ignored) {}
            }
        } else {
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Switches on recovery mode so the next login accepts a recovery ciphertext, and returns a
     * six-digit code for the current 30-second step derived from this device's vault-file secret.
     * A provider holding the same secret checks the code in validateRecoveryPassword; a security
     * error gives an empty string.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public String generateRecoveryPassword() {
        try {
            setExpectRecoveryPassword(true);
            return generateJumpgatePassword(generateJumpgateSecret(KEY_VAULT_FILE), MiviVia.getSystemCurrentTimeMillis());
        } catch (GeneralSecurityException ex) {
            LOG.log(Level.WARNING, "Fault in generating a recovery password", ex);
            return "";
        }
    }

    /**
     * If the code matches the requesting endpoint's stored secret within one minute either way,
     * returns that endpoint's Base32 encrypted password, which it can enter as its login while in
     * recovery mode. Otherwise a known endpoint is told of the failed attempt and a fixed error
     * message is returned; a non-numeric code makes parseInt throw, which counts as a failure.
     */
    @SuppressWarnings("CodeBlock2Expr")
    public String validateRecoveryPassword(EndpointID endpointID, String recoveryPassword) {
        synchronized(RECOVERY_LOCK) {
            JumpgateContainer jumpgateContainer = getJumpgateContainerFor(endpointID);
            if (jumpgateContainer != null) {
                try {
                    // parseInt drops leading zeros, matching how generateJumpgateNumber returns an
                    // int: code 004217 is compared as 4217.
                    if (validateJumpgatePassword(jumpgateContainer.sharedSecret, Integer.parseInt(recoveryPassword), TimeUnit.SECONDS.toMillis(60L), MiviVia.getSystemCurrentTimeMillis())) {
                        return jumpgateContainer.password;
                    }
                } catch (Exception ex) {
                    LOG.log(Level.WARNING, "Fault in validating recovery password", ex);
                }
            }

            // Notify the owner of the invalid attempt
            Endpoint endpoint = EndpointFactory.getEndpoint(endpointID);
            if (endpoint != null) {
                // Only send notifications to known endpoints
                LOG.log(Level.FINE, "Informing {0} of invalid attempt to recover password", endpointID);
                Transporter.getInstance().send(endpointID, Payload.putNotification(EndpointFactory.getMyEndpointID(), endpointID, Notification.passwordRecoveryFraud(endpointID)));
            }
            return "Invalid recover password supplied";
        }
    }

    /**
     * Hashes the entire vault file with SHA-1 and returns the 20-byte digest as 32 Base32
     * characters, so any change to the file's bytes changes the secret; a missing or unreadable
     * file gives an empty string.
     */
    private String generateJumpgateSecret(File file) {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            byte[] data = new byte[(int) file.length()];
            in.readFully(data);
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] hash = md.digest(data);
            return toBase32(hash);
        } catch (IOException | NoSuchAlgorithmException ex) {
            LOG.log(Level.SEVERE, null, ex);
            return "";
        }
    }

    /**
     * Accepts the code if it matches any step tried from currentTime minus window to plus window
     * in 30-second strides; with the 60-second window used here that is five steps (-60, -30, 0,
     * +30, +60 seconds). A window of zero or less checks only the current time.
     */
    @SuppressWarnings("SameParameterValue")
    private boolean validateJumpgatePassword(String sharedSecret, int password, long window, long currentTime) throws GeneralSecurityException {
        long startTime = currentTime;
        long endTime   = currentTime;
        if (window > 0) {
            startTime -= window;
            endTime   += window;
        }

        final long timeStep = TimeUnit.SECONDS.toMillis(TIME_STEP_SIZE);
        for (long time = startTime; time <= endTime; time += timeStep) {
            int generatedNumber = generateJumpgateNumber(sharedSecret, time);
            if (generatedNumber == password) {
                return true;
            }
        }

        return false;
    }

    /**
     * Zero-pads to six digits: 4217 becomes 004217.
     */
    private String generateJumpgatePassword(String sharedSecret, long time) throws GeneralSecurityException {
        int number = generateJumpgateNumber(sharedSecret, time);
        return String.format("%06d", number);
    }

    /**
     * Time-based code: the step number (seconds divided by 30) is written big-endian into 8 bytes,
     * appended to the decoded secret and hashed with SHA-256. The low four bits of the last hash
     * byte pick an offset from 0 to 15, and four bytes from there form a 31-bit number reduced
     * modulo 1,000,000. E.g. at 90,000 ms the step is 3, so the counter bytes end in 03.
     */
    private int generateJumpgateNumber(String sharedSecret, long time) throws GeneralSecurityException {
        byte[] key = fromBase32(sharedSecret);
        byte[] salt = new byte[8];
        long value = TimeUnit.MILLISECONDS.toSeconds(time) / TIME_STEP_SIZE;
        // Fills from the least significant byte backwards; bytes not reached stay zero, so small
        // step numbers are left-padded.
        for (int i = 7; value > 0; value >>= 8, i--) {
            salt[i] = (byte) (value & 0xFF);
        }

        byte[] combined = new byte[key.length + salt.length];
        System.arraycopy(key, 0, combined, 0, key.length);
        System.arraycopy(salt, 0, combined, key.length, salt.length);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(combined);
        // The offset is at most 15, so byte 18 is the furthest read, well inside the 32-byte
        // digest.
        int offset = hash[hash.length - 1] & 0xF;
        long truncatedHash = 0;
        for (int i = offset; i < offset + 4; ++i) {
            truncatedHash <<= 8;
            truncatedHash |= (hash[i] & 0xFF);
        }
        // Clearing the top bit keeps the value non-negative before the modulo, so the result is 0
        // to 999,999.
        truncatedHash &= 0x7FFFFFFF;
        truncatedHash %= 1000000;

        return (int) truncatedHash;
    }

    /**
     * Encodes 5 input bits per character, most significant first, without padding; n bytes give
     * ceil(8n/5) characters, e.g. 20 bytes give 32. A single byte 0xFF gives 7 (index 31) then 4
     * (its last three bits shifted left two, index 28).
     */
    @SuppressWarnings("SpellCheckingInspection")
    public String toBase32(byte[] bytes) {
        //noinspection SpellCheckingInspection
        final String digits = BASE_32_DIGITS;

        int count = bytes.length;
        StringBuilder sb = new StringBuilder((count * 8 + 4) / 5);

        // Process input 5 bytes at a time
        //
        int i = 0;
        // Each pass handles up to five bytes (40 bits, eight characters); when input ends
        // mid-group, the leftover bits are emitted left-aligned in one last character.
        while (i < count) {
            // Repack 8*5 bits into 5*8 bits
            //
            int currentByte = bytes[i++] & 0xff;
            sb.append(digits.charAt(currentByte >> 3));
            int digit = (currentByte & 7) << 2;
            if (i >= count) {
                sb.append(digits.charAt(digit));
                break;
            }
            currentByte = bytes[i++] & 0xff;
            sb.append(digits.charAt(digit | currentByte >> 6));
            sb.append(digits.charAt((currentByte >> 1) & 31));
            digit = (currentByte & 1) << 4;
            if (i >= count) {
                sb.append(digits.charAt(digit));
                break;
            }
            currentByte = bytes[i++] & 0xff;
            sb.append(digits.charAt(digit | currentByte >> 4));
            digit = (currentByte & 0xf) << 1;
            if (i >= count) {
                sb.append(digits.charAt(digit));
                break;
            }
            currentByte = bytes[i++] & 0xff;
            sb.append(digits.charAt(digit | currentByte >> 7));
            sb.append(digits.charAt((currentByte >> 2) & 31));
            digit = (currentByte & 3) << 3;
            if (i >= count) {
                sb.append(digits.charAt(digit));
                break;
            }
            currentByte = bytes[i++] & 0xff;
            sb.append(digits.charAt(digit | currentByte >> 5));
            sb.append(digits.charAt(currentByte & 31));
        }

        // There may be a few extraneous bits that are ignored
        //
        return sb.toString();
    }

    /**
     * Decodes a byte array from Base32 format.
     * No blanks or line breaks are allowed within the Base32 encoded input data.
     *
     * @param base32 a Base32 String.
     * @return A byte array containing binary data decoded from
     *          the provided Base32 String.
     */
    @SuppressWarnings("SpellCheckingInspection")
    public byte[] fromBase32(String base32) {
        // Capacity allows seven eighths of a byte per character, more than the five bits each
        // carries; only the bytes actually written are copied out after flip.
        int numBytes = ((base32.length() * 7)+4)/8;
        ByteBuffer bb = ByteBuffer.allocate(numBytes);
        int span = 0;
        // span counts characters consumed in the current eight-character group and working holds
        // the partly built byte; each case below pours the character's 5 bits into working and
        // writes a byte whenever eight bits are full.
        int working = 0;

        for (int i = 0; i < base32.length(); i++) {
            int value;
            char character = base32.charAt(i);

            if (character >= 'a' && character <= 'z') {
                value = character - 'a';
            } else if (character >= 'A' && character <= 'Z') {
                value = character - 'A';
            } else if (character >= '2' && character <= '7') {
                value = 26 + (character - '2');
            } else if (character == '=') {
                span = 0;
                break;
            } else {
                throw new MiviViaException("Invalid base-32 character: " + character);
            }
            switch (span) {
                case 0:
                    working = (value & 31) << 3;
                    span = 1;
                    break;
                case 1:
                    working |= (value & 28) >> 2;
                    bb.put((byte)working);
                    working = (value & 3) << 6;
                    span = 2;
                    break;
                case 2:
                    working |= (value & 31) << 1;
                    span = 3;
                    break;
                case 3:
                    working |= (value & 16) >> 4;
                    bb.put((byte)working);
                    working = (value & 15) << 4;
                    span = 4;
                    break;
                case 4:
                    working |= (value & 30) >> 1;
                    bb.put((byte)working);
                    working = (value & 1) << 7;
                    span = 5;
                    break;
                case 5:
                    working |= (value & 31) << 2;
                    span = 6;
                    break;
                case 6:
                    working |= (value & 24) >> 3;
                    bb.put((byte)working);
                    working = (value & 7) << 5;
                    span = 7;
                    break;
                case 7:
                    working |= (value & 31);
                    bb.put((byte)working);
                    span = 0;
                    break;
            }
        }
        // A partial byte is written only if it has set bits; e.g. decoding 74 writes 0xFF and
        // leaves two zero bits in working, which are dropped, so toBase32 output round-trips.
        if (span != 0) {
            if (working > 0) {
                bb.put((byte) working);
            }
        }
        bb.flip();
        byte[] data = new byte[bb.remaining()];
        bb.get(data);
        return data;
    }
}
