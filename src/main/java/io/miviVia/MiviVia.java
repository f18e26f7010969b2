/*
 * Gives the program one process-wide entry point that forwards client calls to the endpoint,
 * conversation, message, networking, security and subscription subsystems, mostly through their
 * static methods or singletons. Callers must first call getInstance with an OSAdapter, which
 * stores the adapter in a static field and builds the single instance; construction starts a
 * background log thread, creates the home directory tree and asks the security manager to check
 * its key vault. Most instance operations then require the logged-in state, which only
 * validatePassword sets, after a successful check and after starting the subsystems in a fixed
 * order. Role flags read once from the adapter's endpoint type gate the MCP-only and
 * replicator-only calls, and listener lists kept here let shutdown and zeroize detach the
 * listeners this class tracks.
 */
package io.miviVia;

import io.miviVia.common.GeoLocation;
import io.miviVia.common.RemoteCommandResult;
import io.miviVia.common.SoftwareDistribution;
import io.miviVia.common.UpTime;
import io.miviVia.common.Vote;
import io.miviVia.content.BodyPart;
import io.miviVia.content.BodyPartID;
import io.miviVia.content.ChunkCreationListener;
import io.miviVia.content.ContentDescriptor;
import io.miviVia.content.ContentRating;
import io.miviVia.content.EmailDescriptor;
import io.miviVia.content.HyperContent;
import io.miviVia.content.RootChunk;
import io.miviVia.content.RootChunkID;
import io.miviVia.content.WebHookDescriptor;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationChangeListener;
import io.miviVia.conversation.ConversationFactory;
import io.miviVia.conversation.ConversationFeature;
import io.miviVia.conversation.ConversationID;
import io.miviVia.conversation.ConversationMetaData;
import io.miviVia.conversation.ConversationType;
import io.miviVia.conversation.PostSummary;
import io.miviVia.conversation.Publisher;
import io.miviVia.conversation.RTSRejectReason;
import io.miviVia.conversation.SceneState;
import io.miviVia.conversation.VaultFileSystemChangeListener;
import io.miviVia.conversation.VaultNode;
import io.miviVia.conversation.VaultNodeID;
import io.miviVia.endpoint.DeviceType;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointChangeListener;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointFeature;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.EndpointMetaData;
import io.miviVia.endpoint.EndpointType;
import io.miviVia.endpoint.FederationFeature;
import io.miviVia.endpoint.FederationID;
import io.miviVia.endpoint.RemoteCommandListener;
import io.miviVia.endpoint.SignedEmailAddress;
import io.miviVia.endpoint.Signet;
import io.miviVia.fileSystem.SecureFile;
import io.miviVia.fileSystem.SecureFileSystem;
import io.miviVia.message.MediaMarkerChangeListener;
import io.miviVia.message.Message;
import io.miviVia.message.MessageChangeListener;
import io.miviVia.message.MessageFactory;
import io.miviVia.message.MessageID;
import io.miviVia.message.MessageProcessor;
import io.miviVia.message.MessageType;
import io.miviVia.message.MessageWriteBackListener;
import io.miviVia.message.PasteBufferListener;
import io.miviVia.message.SendStatus;
import io.miviVia.message.TransferAgent;
import io.miviVia.message.TransferChangeListener;
import io.miviVia.message.TransferTarget;
import io.miviVia.message.TransferredFileJournal;
import io.miviVia.networking.AssistanceChangeListener;
import io.miviVia.networking.AssistanceType;
import io.miviVia.networking.ConnectionType;
import io.miviVia.networking.EndpointConnectionChangeListener;
import io.miviVia.networking.Navigator;
import io.miviVia.networking.NavigatorPolicy;
import io.miviVia.networking.NavigatorPolicyChangeListener;
import io.miviVia.networking.NetworkMonitor;
import io.miviVia.networking.NetworkStatistics;
import io.miviVia.networking.Payload;
import io.miviVia.networking.ProcessWebHookListener;
import io.miviVia.networking.ReplyHandler;
import io.miviVia.networking.SendEmailListener;
import io.miviVia.networking.TransactionID;
import io.miviVia.networking.Transporter;
import io.miviVia.notification.Notification;
import io.miviVia.policy.DistributionPolicy;
import io.miviVia.policy.LifeCycleManager;
import io.miviVia.policy.LifeCyclePolicy;
import io.miviVia.salutation.SalutationListener;
import io.miviVia.salutation.SalutationManager;
import io.miviVia.security.PasswordAnalysis;
import io.miviVia.security.PasswordValidationResult;
import io.miviVia.security.SecurityChangeListener;
import io.miviVia.security.SecurityManager;
import io.miviVia.subscription.ApplicationType;
import io.miviVia.subscription.CoreTagContainer;
import io.miviVia.subscription.CurrencyType;
import io.miviVia.subscription.EmailValidationClient;
import io.miviVia.subscription.EndpointInformation;
import io.miviVia.subscription.FederationInformation;
import io.miviVia.subscription.SubscriberStatistics;
import io.miviVia.subscription.SubscriptionChangeListener;
import io.miviVia.subscription.SubscriptionFeature;
import io.miviVia.subscription.SubscriptionManager;
import io.miviVia.subscription.TokenType;
import io.miviVia.subscription.TrustedTagMember;
import io.miviVia.subscription.ValidationRequest;
import io.miviVia.tag.Tag;
import io.miviVia.tag.TagID;
import io.miviVia.tag.TagTarget;
import io.miviVia.thing.ActuatorCommand;
import io.miviVia.thing.ActuatorCommandSpec;
import io.miviVia.thing.ActuatorType;
import io.miviVia.thing.SensorSpec;
import io.miviVia.thing.SensorType;
import io.miviVia.thing.SensorValue;
import io.miviVia.vortex.agents.AutonomicSynchronizer;
import io.miviVia.vortex.agents.ConnectionAgent;
import io.miviVia.vortex.agents.ConversationAgent;
import io.miviVia.vortex.agents.DatabaseState;
import io.miviVia.vortex.agents.DatabaseVersionContainer;
import io.miviVia.vortex.agents.DecisionPolicy;
import io.miviVia.vortex.agents.Reason;
import io.miviVia.vortex.autoCorrect.Dictionaries;
import io.miviVia.vortex.autoCorrect.SyntacticAgent;
import io.miviVia.vortex.lookupService.ExternalProjectionProcessorInterface;
import io.miviVia.vortex.lookupService.LookupResults;
import io.miviVia.vortex.lookupService.LookupService;
import io.miviVia.vortex.lookupService.LookupServiceListener;
import io.miviVia.vortex.lookupService.Projection;
import io.miviVia.vortex.sentinel.GTSInput;
import io.miviVia.vortex.sentinel.SentinelGTSManager;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import oshi.SystemInfo;

/**
 * Public core API.
 */
@SuppressWarnings("all")
public final class MiviVia {

	/**
	 * Named by the simple class name, so its records do not match any of the library prefixes
	 * filtered in setupLogger and are printed by the LogQueue thread like the rest of the
	 * program's own records.
	 */
	private static final Logger LOG = Logger.getLogger(MiviVia.class.getSimpleName());
	/**
	 * printf pattern for console output: argument 1 is one Date used three times, for the ISO date
	 * (%tF), the time (%tT) and the milliseconds (%tL); argument 2 is the level, left-justified
	 * and padded to 7 characters, so INFO prints as "INFO" followed by three spaces; argument 3 is
	 * the logger name and argument 4 the formatted message, followed by a platform line break.
	 */
	private static final String LOG_FORMAT = "[%1$tF %1$tT.%1$tL] [%2$-7s] [%3$s] %4$s %n";
	/**
	 * Created lazily by getInstance(OSAdapter) and never reset in this class, so later getInstance
	 * calls return the same object even when they pass a different adapter.
	 */
	private static MiviVia INSTANCE;
	/**
	 * Set true only in validatePassword after a passing result; cleared by logout, shutdown and
	 * zeroize. checkLogin reads it to guard nearly every instance operation.
	 */
	private boolean loggedIn = false;
	/**
	 * Zero means "not computed yet"; getAPIVersion caches the derived number here only when
	 * parsing produced a nonzero value.
	 */
	private static long API_VERSION = 0;
	/**
	 * Static and replaced by every call to getInstance(OSAdapter); every static accessor below
	 * dereferences it, so calling one before the first getInstance(OSAdapter) throws
	 * NullPointerException.
	 */
	private static OSAdapter osAdapter;
	/**
	 * Unbounded hand-off between the root logging handler, which puts every published record here,
	 * and the LogQueue thread, which takes, filters, prints and distributes them. shutdown adds a
	 * final record so a thread blocked in take wakes up and re-checks keepRunning.
	 */
	private final BlockingQueue<LogRecord> logQueue = new LinkedBlockingQueue<>();
	/**
	 * Loop condition of the LogQueue thread; shutdown sets it false just before queuing its last
	 * record.
	 */
	private boolean keepRunning = true;
	private static final Level DEFAULT_LOG_LEVEL = Level.INFO;
	/**
	 * Copy-on-write so the LogQueue thread can iterate over the listeners while other threads add
	 * or remove them without locking.
	 */
	private final CopyOnWriteArrayList<LogListener> logListeners = new CopyOnWriteArrayList<>();
	/**
	 * This list and the ones below mirror listeners registered with a subsystem through this
	 * class, so purgeListeners can deregister each one from that subsystem later; addIfAbsent
	 * keeps duplicates out of the local list only.
	 */
	private final CopyOnWriteArrayList<EndpointChangeListener> endpointChangeListeners = new CopyOnWriteArrayList<>();
	private final CopyOnWriteArrayList<EndpointConnectionChangeListener> endpointConnectionChangeListeners = new CopyOnWriteArrayList<>();
	private final CopyOnWriteArrayList<SalutationListener> salutationListeners = new CopyOnWriteArrayList<>();
	private final CopyOnWriteArrayList<ConversationChangeListener> conversationChangeListeners = new CopyOnWriteArrayList<>();
	/**
	 * Keyed by listener, so a listener can be tracked with one MessageID at a time; a second add
	 * of the same listener with another ID replaces the tracked ID, and listeners added with a
	 * null ID are not tracked at all.
	 */
	private final Map<MessageChangeListener, MessageID> messageChangeListeners = new ConcurrentHashMap<>();
	/**
	 * Held only here, with no subsystem counterpart; sendSystemNotification delivers to these
	 * directly.
	 */
	private final CopyOnWriteArrayList<SystemNotificationListener> systemNotificationListeners = new CopyOnWriteArrayList<>();
	private final CopyOnWriteArrayList<LookupServiceListener> lookupServiceListeners = new CopyOnWriteArrayList<>();
	private final CopyOnWriteArrayList<PasteBufferListener> pasteBufferListeners = new CopyOnWriteArrayList<>();
	private final CopyOnWriteArrayList<NavigatorPolicyChangeListener> navigatorPolicyChangeListeners = new CopyOnWriteArrayList<>();
	/**
	 * The four final role flags are computed once in the constructor from the adapter's endpoint
	 * type and never change, even if a later getInstance call installs an adapter reporting
	 * another type.
	 */
	private final boolean iAmAReplicator;
	private final boolean iAmAnMCP;
	private final boolean iAmAHuman;
	private final boolean iAmAHumanOrThing;
	/**
	 * Static yet assigned in the constructor from the endpoint type, like the final instance
	 * flags.
	 */
	private static boolean iAmADirectory;
	/**
	 * Captured during field initialization, before the constructor body runs; getUpTime subtracts
	 * it from the current time to report how long this instance has existed.
	 */
	private final long miviViaStartupTime = System.currentTimeMillis();

	/**
	 * Each flag asks the adapter again through getEndpointType, so osAdapter must already be set;
	 * getInstance(OSAdapter) assigns it before calling this constructor. iAmAHumanOrThing reuses
	 * iAmAHuman, so it must be computed after that flag.
	 */
	private MiviVia() {
		iAmAReplicator = EndpointType.replicator.equals(getEndpointType());
		iAmAnMCP = EndpointType.mcp.equals(getEndpointType());
		iAmAHuman = EndpointType.human.equals(getEndpointType());
		iAmAHumanOrThing = iAmAHuman || EndpointType.thing.equals(getEndpointType());
		iAmADirectory = EndpointType.directory.equals(getEndpointType());
		init();
	}

	/**
	 * Logging is set up first so records produced by the directory and key vault steps already go
	 * through the queue handler and reach the console and log listeners.
	 */
	private void init() {
		setupLogger();
		createDirectoryStructure();
		SecurityManager.getInstance().checkKeyVault();
	}

	/**
	 * Static and free of login checks, so it can run from the constructor before any login.
	 * Creates the home directory if missing, then, only when the subdirectory named "0" is absent,
	 * creates subdirectories named 0 through 4095 under it; a fresh home therefore ends with 4096
	 * numbered folders and a count of 4096 in the log.
	 */
	public static void createDirectoryStructure() {
		if (getUserHome().mkdirs()) {
			LOG.log(Level.INFO, "Created home");
		}
		// Only directory "0" is checked, so a tree whose "0" exists is treated as complete and
		// none of the other numbered folders are created or checked.
		if (!(new File(getUserHome() + File.separator + "0").exists())) {
			int count = 0;
			for (int i = 0; i < 4096; i++) {
				if (new File(getUserHome() + File.separator + i).mkdirs()) {
					count++;
				} else {
					// File.mkdirs also returns false when the directory already exists, so folders
					// left from an earlier partial run are logged here as failures and left out of
					// count.
					LOG.log(Level.INFO, "Failed to create directory {0}", (getUserHome() + File.separator + i));
				}
			}
			// If every mkdirs call returned false, nothing is logged as created; only a nonzero
			// count produces the summary line.
			if (count > 0) {
				LOG.log(Level.INFO, "Created directories for {0} spreading codes", count);
			}
		}
	}

	/**
	 * Throws an unchecked MiviViaException until getInstance(OSAdapter) has created the instance;
	 * it never creates the instance itself.
	 */
	public static synchronized MiviVia getInstance() {
		if (INSTANCE == null) {
			throw new MiviViaException("You must call get instance with OSAdapter first");
		}
		return INSTANCE;
	}

	/**
	 * Synchronized with the no-argument overload, so concurrent first calls build exactly one
	 * instance. The adapter is replaced on every call, even after the instance exists, which
	 * changes what the static accessors return but not the role flags already computed.
	 */
	public static synchronized MiviVia getInstance(OSAdapter adapter) {
		osAdapter = adapter;
		if (INSTANCE == null) {
			INSTANCE = new MiviVia();
		}
		return INSTANCE;
	}

	/**
	 * Like the other static accessors below, this forwards to the adapter without any login check.
	 */
	public static File getUserHome() {
		return osAdapter.getUserHome();
	}

	/**
	 * Loads a resource from the classpath through this class's loader; getResourceAsStream returns
	 * null when the name is not found, which getAPIVersion checks for.
	 */
	public static InputStream getAsset(String fileName) {
		return MiviVia.class.getClassLoader().getResourceAsStream(fileName);
	}

	/**
	 * The static accessors from here to getFreeDiskSpace forward one-to-one to the stored adapter,
	 * letting each platform supply paths, ports, features, clock and policy flags without a login.
	 */
	public static String getCoreURL() {
		return osAdapter.getCoreURL();
	}

	public static boolean isFreeTrialEnabled() {
		return osAdapter.isFreeTrialEnabled();
	}

	public static SoftwareDistribution getSoftwareDistribution() {
		return osAdapter.getSoftwareDistribution();
	}

	/**
	 * Exiting is left to the adapter; nothing here shuts down subsystems first, so callers wanting
	 * an orderly stop call shutdown before this.
	 */
	public static void exit() {
		osAdapter.exit();
	}

	public static List<EndpointFeature> getEndpointFeatures() {
		return osAdapter.getEndpointFeatures();
	}

	/**
	 * This adapter clock supplies the timestamps that many instance methods below pass to the
	 * factories for tags, votes, markers, deletions and outcasts.
	 */
	public static Long getSystemCurrentTimeMillis() {
		return osAdapter.getSystemCurrentTimeMillis();
	}

	public static void mandatorySoftwareUpdateRequired() {
		osAdapter.mandatorySoftwareUpdateRequired();
	}

	/**
	 * The base port comes from the adapter; this class only passes it along.
	 */
	public static int getBasePort() {
		return osAdapter.getBasePort();
	}

	public static ApplicationType getApplicationType() {
		return osAdapter.getApplicationType();
	}

	public static boolean isSubscriptionRequired() {
		return osAdapter.isSubscriptionRequired();
	}

	public static boolean isIncompatible(ApplicationType secondApplicationType) {
		return osAdapter.isIncompatible(secondApplicationType);
	}

	/**
	 * Read again on each call, so whether the dictionaries are loaded at login, shut down at
	 * shutdown, and whether word suggestions are allowed all follow the adapter's current answer.
	 */
	public static boolean enableSyntacticAgent() {
		return osAdapter.enableSyntacticAgent();
	}

	public static GeoLocation getGeoLocation() {
		return osAdapter.getGeoLocation();
	}

	public static void reValidateEmail(List<String> oldEmailAddresses) {
		osAdapter.reValidateEmail(oldEmailAddresses);
	}

	public static long getFreeDiskSpace() {
		return osAdapter.getFreeDiskSpace();
	}

	/**
	 * Derives one number from version.properties as major*10000 + minor*1000 + patch. Because the
	 * cache is filled only when the result is nonzero, a missing file or a parse failure leaves 0
	 * and the file is read again on the next call.
	 */
	public static long getAPIVersion() {
		if (API_VERSION == 0) {
			try {
				InputStream is = getAsset("version.properties");
				if (is != null) {
					Properties p = new Properties();
					p.load(is);
					// Falls back to "0.0.000" when the key is absent, which parses to 0 and so is
					// not cached.
					String versionString = p.getProperty("version", "0.0.000");
					LOG.log(Level.INFO, "API VERSION IS -> " + versionString);
					// Splits on dots and hyphens, so a qualifier becomes an extra trailing part:
					// "2.3.45-SNAPSHOT" gives [2, 3, 45, SNAPSHOT]; only the first three parts are
					// used.
					String[] parts = versionString.split("\\.|-");
					if (parts.length > 2) {
						// For "2.3.45-SNAPSHOT": 2*10000 + 3*1000 + 45 = 23045. A non-numeric part
						// among the first three throws NumberFormatException, which the catch
						// below logs, leaving the version at 0.
						API_VERSION = (Long.parseLong(parts[0]) * 10000) + (Long.parseLong(parts[1]) * 1000) + Long.parseLong(parts[2]);
					}
				}
			} catch (Exception ex) {
				// Any failure, including an unreadable stream, is logged as a warning and the
				// method still returns the current cached value.
				LOG.log(Level.WARNING, "Fault trying to read api version", ex);
			}
		}
		return API_VERSION;
	}

	/**
	 * Called five times by the constructor to derive the role flags, and again by any other
	 * caller, each time asking the adapter.
	 */
	public static EndpointType getEndpointType() {
		return osAdapter.getEndpointType();
	}

	public static String getDefaultDeviceDescription() {
		return osAdapter.getDefaultDeviceDescription();
	}

	public static DeviceType getDeviceType() {
		return osAdapter.getDeviceType();
	}

	/**
	 * Instance accessor for the static adapter; it returns whatever adapter the most recent
	 * getInstance(OSAdapter) installed.
	 */
	public OSAdapter getOSAdapter() {
		return osAdapter;
	}

	/**
	 * Like most instance methods, this first calls checkLogin, which throws before the navigator
	 * is touched when no session is active.
	 */
	public void setNavigatorPolicy(NavigatorPolicy policy) {
		checkLogin();
		Navigator.getInstance().setNavigatorPolicy(policy);
	}

	public NavigatorPolicy getNavigatorPolicy() {
		checkLogin();
		return Navigator.getInstance().getNavigatorPolicy();
	}

	/**
	 * The listener is recorded locally so purgeListeners can remove it from the navigator later;
	 * the navigator registration runs on every call even when addIfAbsent found it already
	 * tracked.
	 */
	public void addNavigatorPolicyChangeListener(NavigatorPolicyChangeListener listener) {
		checkLogin();
		navigatorPolicyChangeListeners.addIfAbsent(listener);
		Navigator.getInstance().addNavigatorPolicyChangeListener(listener);
	}

	/**
	 * Removes from both the local tracking list and the navigator, keeping the two in step.
	 */
	public void removeNavigatorPolicyChangeListener(NavigatorPolicyChangeListener listener) {
		checkLogin();
		navigatorPolicyChangeListeners.remove(listener);
		Navigator.getInstance().removeNavigatorPolicyChangeListener(listener);
	}

	/**
	 * Token counts come from the transporter; this method adds only the login guard.
	 */
	public long getRemainingPeerToPeerTokens() {
		checkLogin();
		return Transporter.getInstance().getRemainingPeerToPeerTokens();
	}

	public long getMaximumPeerToPeerTokens() {
		checkLogin();
		return Transporter.getInstance().getMaximumPeerToPeerTokens();
	}

	/**
	 * Sends a ping through the transporter; the reply handler and wait time are passed unchanged,
	 * so their meaning is the transporter's.
	 */
	public void ping(EndpointID destinationID, ReplyHandler replyHandler, long timeToWait, String message) {
		checkLogin();
		Transporter.getInstance().ping(destinationID, replyHandler, timeToWait, message);
	}

	/**
	 * Tears down in a fixed order: listeners are purged while the subsystems still exist, logging
	 * is switched to a plain console handler, then, only if a session is active, each subsystem is
	 * shut down inside its own try so one failure does not stop the rest, and finally the log
	 * thread is told to stop.
	 */
	public void shutdown() {
		LOG.log(Level.INFO, "Shutting down miviVia");
		purgeListeners();
		//no logging after this line
		LogManager.getLogManager().reset();
		// After the reset the queue handler is gone, so any later records bypass the LogQueue
		// thread and log listeners and go straight to this new ConsoleHandler attached to the root
		// logger.
		java.util.logging.Logger rootLogger = LogManager.getLogManager().getLogger("");
		rootLogger.setLevel(Level.FINEST);
		rootLogger.addHandler(new ConsoleHandler());
		// Without an active session the subsystem shutdowns are skipped entirely. loggedIn is
		// cleared first, so calls arriving during teardown fail checkLogin instead of reaching
		// subsystems that are stopping.
		if (loggedIn) {
			loggedIn = false;
			// Human and thing endpoints started these three agents at login, so they are stopped
			// here before the shared subsystems.
			if (iAmAHumanOrThing) {
				try {
					AutonomicSynchronizer.getInstance().shutdown();
				} catch (Exception ignored) {
				}
				try {
					ConnectionAgent.getInstance().shutdown();
				} catch (Exception ignored) {
				}
				try {
					ConversationAgent.getInstance().shutdown();
				} catch (Exception ignored) {
				}
			}
			// Other roles did not start the synchronizer at login; it is shut down only when
			// isCreated reports that an instance exists.
			if (!iAmAHumanOrThing && AutonomicSynchronizer.isCreated()) {
				try {
					AutonomicSynchronizer.getInstance().shutdown();
				} catch (Exception ignored) {
				}
			}
			// The shared subsystems are stopped in this order; each failure is swallowed, because
			// logging has already been reset and the remaining steps should still run.
			try {
				LifeCycleManager.getInstance().shutdown();
			} catch (Exception ignored) {
			}
			try {
				Navigator.getInstance().shutdown();
			} catch (Exception ignored) {
			}
			try {
				LookupService.shutdown();
			} catch (Exception ignored) {
			}
			try {
				MessageFactory.shutdown();
			} catch (Exception ignored) {
			}
			try {
				ConversationFactory.shutdown();
			} catch (Exception ignored) {
			}
			try {
				NetworkMonitor.getInstance().shutdown();
			} catch (Exception ignored) {
			}
			try {
				Transporter.getInstance().shutdown();
			} catch (Exception ignored) {
			}
			try {
				EndpointFactory.shutdown();
			} catch (Exception ignored) {
			}
			try {
				SubscriptionManager.getInstance().shutdown();
			} catch (Exception ignored) {
			}
			try {
				SalutationManager.getInstance().shutdown();
			} catch (Exception ignored) {
			}
			try {
				SecureFileSystem.shutdown();
			} catch (Exception ignored) {
			}
			// Dictionaries are shut down only when the adapter currently enables the syntactic
			// agent, matching the condition under which validatePassword loaded the user
			// vocabulary.
			if (enableSyntacticAgent()) {
				try {
					Dictionaries.getInstance().shutdown();
				} catch (Exception ignored) {
				}
			}
			try {
				SentinelGTSManager.getInstance().shutdown();
			} catch (Exception ignored) {
			}
			// Short pause of one millisecond before the security manager, which is shut down last
			// of all.
			try {
				TimeUnit.MILLISECONDS.sleep(1);
			} catch (InterruptedException ignored) {
			}
			try {
				SecurityManager.getInstance().shutdown();
			} catch (Exception ignored) {
			}
		}
		// Stops the log loop, drops log listeners and queues one last record, which wakes a
		// LogQueue thread blocked in take so it can see keepRunning false and end.
		keepRunning = false;
		logListeners.clear();
		logQueue.add(new LogRecord(Level.OFF, "Bye"));
	}

	/**
	 * For each tracked kind, deregisters every listener from the subsystem it was added to, then
	 * empties the local list. System notification listeners exist only here, so they are just
	 * cleared. Log listeners are not touched; shutdown clears them separately and zeroize leaves
	 * them.
	 */
	private void purgeListeners() {
		endpointChangeListeners.forEach(l -> EndpointFactory.removeEndpointChangeListener(l));
		endpointChangeListeners.clear();
		endpointConnectionChangeListeners.forEach(l -> Transporter.getInstance().removeEndpointConnectionChangeListener(l));
		endpointConnectionChangeListeners.clear();
		salutationListeners.forEach(l -> SalutationManager.getInstance().removeListener(l));
		salutationListeners.clear();
		conversationChangeListeners.forEach(l -> ConversationFactory.removeChangeListener(l));
		conversationChangeListeners.clear();
		// Each tracked message listener is removed together with the MessageID it was registered
		// for.
		messageChangeListeners.forEach((l, id) -> MessageFactory.removeChangeListener(l, id));
		messageChangeListeners.clear();
		systemNotificationListeners.clear();
		pasteBufferListeners.forEach(l -> MessageFactory.removePasteBufferListener(l));
		pasteBufferListeners.clear();
		lookupServiceListeners.forEach(l -> LookupService.removeLookupServiceListener(l));
		lookupServiceListeners.clear();
		navigatorPolicyChangeListeners.forEach(l -> Navigator.getInstance().removeNavigatorPolicyChangeListener(l));
		navigatorPolicyChangeListeners.clear();
	}

	/**
	 * Asks the network monitor to re-evaluate the network; only the login guard is added here.
	 */
	public void reEvaluateNetwork() {
		checkLogin();
		NetworkMonitor.getInstance().reEvaluateNetwork();
	}

	/**
	 * Needs no login, so a client can register before logging in and still receive notifications
	 * sent during startup.
	 */
	public void addSystemNotificationListener(SystemNotificationListener listener) {
		systemNotificationListeners.addIfAbsent(listener);
	}

	public void removeSystemNotificationListener(SystemNotificationListener listener) {
		systemNotificationListeners.remove(listener);
	}

	/**
	 * Registered only with the transporter and not tracked here, so purgeListeners does not remove
	 * it; the caller must remove it explicitly.
	 */
	public void addSendEmailListener(SendEmailListener listener) {
		checkLogin();
		Transporter.getInstance().addSendEmailListener(listener);
	}

	public void removeSendEmailListener(SendEmailListener listener) {
		checkLogin();
		Transporter.getInstance().removeSendEmailListener(listener);
	}

	/**
	 * Needs no login. With no listeners the notification is logged as a warning with both values;
	 * otherwise each listener is called in its own try, so one listener that throws does not keep
	 * the others from receiving it.
	 */
	public void sendSystemNotification(EndpointID originID, Notification notification) {
		if (systemNotificationListeners.isEmpty()) {
			LOG.log(Level.WARNING, "Unhandled System Notification: {0}, {1}", new Object[]{originID, notification});
		} else {
			systemNotificationListeners.forEach(listener -> {
				try {
					listener.systemNotification(originID, notification);
				} catch (Exception ex) {
					LOG.log(Level.WARNING, "Fault in sending system notification", ex);
				}
			});
		}
	}

	/**
	 * Hands the descriptor to the transporter; no validation happens in this class.
	 */
	public void sendEmail(EmailDescriptor emailDescriptor) {
		checkLogin();
		Transporter.getInstance().sendEmail(emailDescriptor);
	}

	/**
	 * Like the email listener, this one is held only by the transporter and is not removed by
	 * purgeListeners.
	 */
	public void addProcessWebHookListener(ProcessWebHookListener listener) {
		checkLogin();
		Transporter.getInstance().addProcessWebHookListener(listener);
	}

	public void removeProcessWebHookListener(ProcessWebHookListener listener) {
		checkLogin();
		Transporter.getInstance().removeProcessWebHookListener(listener);
	}

	public void callWebHook(WebHookDescriptor webHookDescriptor) {
		checkLogin();
		Transporter.getInstance().callWebHook(webHookDescriptor);
	}

	/**
	 * Held only by the endpoint factory and not tracked here.
	 */
	public void addRemoteCommandListener(RemoteCommandListener listener) {
		checkLogin();
		EndpointFactory.addRemoteCommandListener(listener);
	}

	public void removeRemoteCommandListener(RemoteCommandListener listener) {
		checkLogin();
		EndpointFactory.removeRemoteCommandListener(listener);
	}

	/**
	 * MCPs only
	 *
	 * @param emailAddress
	 * @param timeToWait
	 * @param commandLine
	 * @return
	 */
	public RemoteCommandResult sendRemoteCommand(String emailAddress, long timeToWait, String commandLine) {
		// The role is checked before the login, so a non-MCP gets the role error even while logged
		// out.
		if (!iAmAnMCP) {
			throw new MiviViaException("Must be an MCP to send a remote command");
		}
		checkLogin();
		return EndpointFactory.sendRemoteCommand(emailAddress, timeToWait, commandLine);
	}

	/**
	 * Needs no login. Listeners run on the LogQueue thread with the record's time, level, logger
	 * name, formatted message and throwable; one that throws interrupts delivery of that record to
	 * the listeners after it and triggers the fault printout.
	 */
	public void addLogListener(LogListener listener) {
		logListeners.addIfAbsent(listener);
	}

	public void removeLogListener(LogListener listener) {
		logListeners.remove(listener);
	}

	/**
	 * Sets the root logger's level, which decides which records reach the queue handler at all;
	 * that handler sets no level of its own, so it keeps the Handler default of ALL and passes
	 * everything the logger lets through.
	 */
	public void setLogLevel(Level logLevel) {
		LogManager.getLogManager().getLogger("").setLevel(logLevel);
	}

	public Level getLogLevel() {
		return LogManager.getLogManager().getLogger("").getLevel();
	}

	/**
	 * Starts the LogQueue consumer thread, then replaces all root handlers with one that only
	 * enqueues records, so formatting, printing and listener calls happen on the consumer thread
	 * rather than on the thread that logged.
	 */
	private void setupLogger() {
		new Thread(() -> {
			LogRecord logRecord = null;
			while (keepRunning) {
				try {
					// Blocks until a record arrives; the shutdown record exists to release this
					// wait.
					logRecord = logQueue.take();
					String loggerName = logRecord.getLoggerName();
					// Records from loggers whose names start with these JDK, netty, Google, gRPC,
					// webkit and sun prefixes are dropped here: they are neither printed nor
					// passed to log listeners.
					if (!loggerName.startsWith("java")
							&& !loggerName.startsWith("io.netty")
							&& !loggerName.startsWith("javax")
							&& !loggerName.startsWith("sun")
							&& !loggerName.startsWith("jdk")
							&& !loggerName.startsWith("com.sun")
							&& !loggerName.startsWith("webkit")
							&& !loggerName.startsWith("com.google")
							&& !loggerName.startsWith("io.grpc")) {
						// Substitutes the record's parameters into its {0}-style placeholders
						// using MessageFormat rules: "Created directories for {0} spreading codes"
						// with parameter 12 becomes "Created directories for 12 spreading codes",
						// and single quotes in the text act as MessageFormat quoting.
						String message = MessageFormat.format(logRecord.getMessage(), logRecord.getParameters());
						Throwable thrown = logRecord.getThrown();
						Level logLevel = logRecord.getLevel();
						// With a throwable attached, only its message is appended in the form "
						// <ex= text>"; no stack trace is printed to standard output, though
						// listeners receive the throwable itself.
						if (thrown != null) {
							System.out.printf(LOG_FORMAT, new Date(logRecord.getMillis()), logLevel, loggerName, message + " <ex= " + thrown.getMessage() + ">");
						} else {
							System.out.printf(LOG_FORMAT, new Date(logRecord.getMillis()), logLevel, loggerName, message);
						}
						// The record's own timestamp, not the time of printing, is given to
						// listeners, matching the date printed on the console line.
						long time = logRecord.getMillis();
						logListeners.forEach(listener -> listener.log(time, logLevel, loggerName, message, thrown));
					}
				} catch (Exception ex) {
					// Any failure while handling a record, including a throwing listener, lands
					// here and prints the logger name, source method, raw message and parameters
					// to standard error; the loop then continues with the next record.
					if (logRecord != null) {
						System.err.println("Fault in system logger: LoggerName=" + logRecord.getLoggerName()
								+ ", sourceMethodName=" + logRecord.getSourceMethodName()
								+ ", message=" + logRecord.getMessage()
								+ ", parameters=" + Arrays.toString(logRecord.getParameters()));
					}
				}
			}
		}, "LogQueue").start();
		// Removes every handler configured on the root logger, so console output comes only from
		// the LogQueue thread's printf calls.
		LogManager.getLogManager().reset();
		java.util.logging.Logger rootLogger = LogManager.getLogManager().getLogger("");
		// publish only puts the record on the unbounded queue, so the caller of a logger is not
		// slowed by formatting or by listener code.
		rootLogger.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				try {
					logQueue.put(record);
				} catch (InterruptedException ignored) {
				}
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() throws SecurityException {
			}
		});
		// Starts at INFO, so FINE and lower records are discarded before reaching the queue until
		// setLogLevel lowers the level.
		rootLogger.setLevel(DEFAULT_LOG_LEVEL);
	}

	/**
	 * Statistics for all counterparties come back as a list; the overloads taking an EndpointID
	 * read or clear one counterparty only.
	 */
	public List<NetworkStatistics> getNetworkStatistics() {
		checkLogin();
		return Transporter.getInstance().getNetworkStatistics();
	}

	public void clearNetworkStatistics() {
		checkLogin();
		Transporter.getInstance().clearNetworkStatistics();
	}

	public NetworkStatistics getNetworkStatistics(EndpointID counterPartyID) {
		checkLogin();
		return Transporter.getInstance().getNetworkStatistics(counterPartyID);
	}

	public void clearNetworkStatistics(EndpointID counterPartyID) {
		checkLogin();
		Transporter.getInstance().clearNetworkStatistics(counterPartyID);
	}

	/**
	 * The message cache methods that follow report and clear MessageFactory's cache state; this
	 * class adds only the login guard.
	 */
	public long getMaximumMessageCacheSize() {
		checkLogin();
		return MessageFactory.getMaximumCacheSize();
	}

	public long getTotalBytesInMessageCache() {
		checkLogin();
		return MessageFactory.getTotalBytesInMessageCache();
	}

	public void clearMessageCache() {
		checkLogin();
		MessageFactory.clearCache();
	}

	public int getMessageCacheSize() {
		checkLogin();
		return MessageFactory.getCacheSize();
	}

	public int getMessageMetaDataCacheSize() {
		checkLogin();
		return MessageFactory.getMetaDataCacheSize();
	}

	/**
	 * The role is checked first, so anything but an MCP or replicator gets the role error even
	 * when logged out; checkLogin runs afterwards.
	 */
	public long getCurrentEventQueueDepth() {
		if (!iAmAnMCP && !iAmAReplicator) {
			throw new MiviViaException("You can only call this command if you are an MCP or Replicator");
		}
		checkLogin();
		return Transporter.getInstance().getCurrentEventQueueDepth();
	}

	public long getMaximumEventQueueDepth() {
		if (!iAmAnMCP && !iAmAReplicator) {
			throw new MiviViaException("You can only call this command if you are an MCP or Replicator");
		}
		checkLogin();
		return Transporter.getInstance().getMaximumEventQueueDepth();
	}

	/**
	 * Same rule as the two getters, written with the allowed case first: MCPs and replicators pass
	 * the login check and return early, every other role reaches the throw.
	 */
	public void clearMaximumEventQueueDepth() {
		if (iAmAnMCP || iAmAReplicator) {
			checkLogin();
			Transporter.getInstance().clearMaximumEventQueueDepth();
			return;
		}
		throw new MiviViaException("You can only call this command if you are an MCP or Replicator");
	}

	/**
	 * Subscriber statistics and their reset come from the subscription manager and are available
	 * to any logged-in role.
	 */
	public SubscriberStatistics getSubscriberStatistics() {
		checkLogin();
		return SubscriptionManager.getInstance().getSubscriberStatistics();
	}

	public void clearSubscriberStatistics() {
		checkLogin();
		SubscriptionManager.getInstance().clearSubscriberStatistics();
	}

	public void sendNOOP(FederationID federationID) {
		checkLogin();
		Transporter.getInstance().sendNOOP(federationID);
	}

	public long getTotalSubscribers() {
		checkLogin();
		return SubscriptionManager.getInstance().getTotalSubscribers();
	}

	/**
	 * The hashed flag is passed through unchanged, telling the subscription manager how to
	 * interpret the email address string.
	 */
	public FederationID findFederationID(String emailAddress, boolean hashed) {
		checkLogin();
		return SubscriptionManager.getInstance().findFederationID(emailAddress, hashed);
	}

	public FederationInformation findFederationInformation(String emailAddress, boolean hashed) {
		checkLogin();
		return SubscriptionManager.getInstance().findFederationInformation(emailAddress, hashed);
	}

	public List<EndpointInformation> getAllEndpointInformation(FederationID federationID) {
		checkLogin();
		return SubscriptionManager.getInstance().getAllEndpointInformation(federationID);
	}

	/**
	 * Returns whatever map the subscription manager builds, from each EndpointID to a collection
	 * of EndpointIDs; no copy is made here.
	 */
	public Map<EndpointID, Collection<EndpointID>> getRIB() {
		checkLogin();
		return SubscriptionManager.getInstance().getRIB();
	}

	/**
	 * The ban methods check login first and the role second, so a logged-out caller gets the login
	 * error whatever its role.
	 */
	public void banEmailAddress(String emailAddress, boolean hashed) {
		checkLogin();
		if (iAmAnMCP) {
			SubscriptionManager.getInstance().banEmailAddress(emailAddress, hashed);
			return;
		}
		throw new MiviViaException("Only MCPs can ban an email address");
	}

	public void unBanEmailAddress(String emailAddress, boolean hashed) {
		checkLogin();
		if (iAmAnMCP) {
			SubscriptionManager.getInstance().unBanEmailAddress(emailAddress, hashed);
			return;
		}
		throw new MiviViaException("Only MCPs can un ban an email address");
	}

	public boolean isBanned(String emailAddress, boolean hashed) {
		checkLogin();
		if (iAmAnMCP) {
			return SubscriptionManager.getInstance().isEmailAddressBanned(emailAddress, hashed);
		}
		throw new MiviViaException("Only MCPs can check to see if an email address has been banned");
	}

	public void clearAllBannedEmailAddresses() {
		checkLogin();
		if (iAmAnMCP) {
			SubscriptionManager.getInstance().clearAllBannedEmailAddresses();
			return;
		}
		throw new MiviViaException("Only MCPs can clear all banned email addresses");
	}

	public List<String> getBannedEmailAddresses() {
		checkLogin();
		if (iAmAnMCP) {
			return SubscriptionManager.getInstance().getBannedEmailAddresses();
		}
		throw new MiviViaException("Only MCPs can get banned email addresses");
	}

	public long getTotalBannedEmailAddresses() {
		checkLogin();
		if (iAmAnMCP) {
			return SubscriptionManager.getInstance().getTotalBannedEmailAddresses();
		}
		throw new MiviViaException("Only MCPs can get total banned email addresses");
	}

	/**
	 * Returns two durations in milliseconds: how long ago this instance was constructed, and the
	 * operating system uptime read through OSHI in seconds and converted. Example: instance built
	 * 90,000 ms ago on a machine up for 3600 s gives UpTime(90000, 3600000). A new SystemInfo is
	 * created on each call.
	 */
	public UpTime getUpTime() {
		checkLogin();
		long currentTime = System.currentTimeMillis();
		long upTime = TimeUnit.SECONDS.toMillis(new SystemInfo().getOperatingSystem().getSystemUptime());

		return new UpTime(currentTime - miviViaStartupTime, upTime);
	}

	/**
	 * Thrown without a throws clause anywhere in this class, so MiviViaException is unchecked and
	 * reaches callers as a runtime failure.
	 */
	private void checkLogin() {
		if (!loggedIn) {
			throw new MiviViaException("Invalid operation, not logged in");
		}
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	/**
	 * Only clears the flag: subsystems keep running and tracked listeners stay registered; a later
	 * validatePassword runs the whole startup sequence again.
	 */
	public void logout() {
		loggedIn = false;
	}

	/**
	 * Needs no login, so clients can ask before the first login whether the security manager
	 * reports itself initialized.
	 */
	public boolean isInitialized() {
		return SecurityManager.getInstance().isInitialized();
	}

	/**
	 * Convenience form with no actuator commands or sensors; passes null for all three lists.
	 */
	public synchronized void initialize(String password, String userName, SignedEmailAddress signedEmailAddress, HyperContent image) {
		initialize(password, userName, signedEmailAddress, image, null, null, null);
	}

	/**
	 * A human endpoint must present an email address that isEmailValid accepts against the stored
	 * core key. The password is set first; when no session is active it is then validated, which
	 * can log in and start every subsystem. The result of that validation is not checked, so the
	 * endpoint is initialized whether or not the login passed.
	 */
	public synchronized void initialize(String password, String userName, SignedEmailAddress signedEmailAddress, HyperContent image, List<ActuatorCommandSpec> actuatorCommandsConsumed, List<SensorSpec> sensorsConsumed, List<SensorSpec> sensorsProduced) {
		if (iAmAHuman && !isEmailValid(signedEmailAddress)) {
			throw new MiviViaException("Attempt to add an invalid email address");
		}
		SecurityManager.getInstance().changePassword(password);
		if (!loggedIn) {
			validatePassword(password);
		}
		EndpointFactory.initializeEndpoint(userName, signedEmailAddress, image, actuatorCommandsConsumed, sensorsConsumed, sensorsProduced);
	}

	/**
	 * Unlike validatePassword, this only checks a password and needs an active session.
	 */
	public synchronized boolean isPasswordValid(String password) {
		checkLogin();
		return SecurityManager.getInstance().isPasswordValid(password);
	}

	/**
	 * A password of the form "login zeroize" logs in and then zeroizes with the second part.
	 *
	 * @param password
	 * @return
	 */
	public synchronized PasswordValidationResult validatePassword(String password) {
		String loginPassword = password;
		String zeroizePassword = null;
		try {
			if (password.contains(" ")) {
				String[] parts = password.split(" ");
				loginPassword = parts[0];
				zeroizePassword = parts[1];
			}
		} catch (Exception ex) {
			return PasswordValidationResult.fail;
		}
		// Only the login part is validated here; the zeroize part is checked later by zeroize
		// itself.
		PasswordValidationResult result = SecurityManager.getInstance().validatePassword(loginPassword);
		if (PasswordValidationResult.isPass(result)) {
			// The session is marked active before any subsystem starts.
			loggedIn = true;
			// make sure transporter is ready first
			Transporter.getInstance();
			while (!Transporter.getInstance().isReady()) {
				try {
					TimeUnit.MILLISECONDS.sleep(50);
				} catch (InterruptedException ignored) {
				}
			}
			// Starts the remaining subsystems in this fixed order, with the file system before the
			// endpoint, conversation and message factories; the three autonomic agents start only
			// for human and thing endpoints.
			NetworkMonitor.getInstance();
			SalutationManager.getInstance();
			LifeCycleManager.getInstance();
			SubscriptionManager.getInstance();
			SecureFileSystem.startup();
			EndpointFactory.startup();
			ConversationFactory.startup();
			MessageFactory.startup();
			if (iAmAHumanOrThing) {
				AutonomicSynchronizer.getInstance();
				ConnectionAgent.getInstance();
				ConversationAgent.getInstance();
			}
			// Endpoint features are refreshed only after all factories have started.
			EndpointFactory.updateEndpointFeatures();
			if (enableSyntacticAgent()) {
				Dictionaries.getInstance().loadUserVocabulary();
			}
			// With a zeroize part the whole startup still runs first, then zeroize is attempted
			// and fail is returned despite the passing login. If the zeroize part fails its check,
			// zeroize throws and the exception reaches the caller instead of a result.
			if (zeroizePassword != null) {
				zeroize(zeroizePassword);
				return PasswordValidationResult.fail;
			}
			// The security manager is told to begin and the sentinel manager is created only on an
			// ordinary login without a zeroize part.
			SecurityManager.getInstance().begin();
			SentinelGTSManager.getInstance();
		}
		// A failing result changes no state here; a session that was already active stays active.
		return result;
	}

	/**
	 * Security change listeners are held only by the security manager and are not removed by
	 * purgeListeners.
	 */
	public void addSecurityChangeListener(SecurityChangeListener listener) {
		checkLogin();
		SecurityManager.getInstance().addSecurityChangeListener(listener);
	}

	/**
	 * @param listener the listener to remove
	 */
	public void removeSecurityChangeListener(SecurityChangeListener listener) {
		checkLogin();
		SecurityManager.getInstance().removeSecurityChangeListener(listener);
	}

	/**
	 * Needs no login. When no session is active the new password is immediately validated, so this
	 * also logs in and starts the subsystems; the validation result is discarded.
	 */
	public synchronized void changePassword(String password) {
		SecurityManager.getInstance().changePassword(password);
		if (!loggedIn) {
			validatePassword(password);
		}
	}

	/**
	 * Password generation and analysis need no login; the analysis call passes true as its second
	 * argument to the security manager.
	 */
	public synchronized PasswordAnalysis generatePassword() {
		return SecurityManager.getInstance().generatePassword();
	}

	public synchronized PasswordAnalysis getPasswordAnalysis(String clearTextPassword) {
		return SecurityManager.getInstance().getPasswordAnalysis(clearTextPassword, true);
	}

	/**
	 * Re-keying is delegated to the security manager and requires an active session.
	 */
	public synchronized void reKey() {
		checkLogin();
		SecurityManager.getInstance().reKey();
	}

	public long getPasswordExpirationDate() {
		checkLogin();
		return SecurityManager.getInstance().getPasswordExpirationDate();
	}

	/**
	 * The recovery provider methods from here on forward to the security manager; all but
	 * isPasswordRecoveryEnabled and generateRecoveryPassword require an active session.
	 */
	public synchronized void putMyPasswordRecoveryProvider(FederationID federationID) {
		checkLogin();
		SecurityManager.getInstance().putMyPasswordRecoveryProvider(federationID);
	}

	public synchronized void removeMyPasswordRecoveryProvider(FederationID federationID) {
		checkLogin();
		SecurityManager.getInstance().removeMyPasswordRecoveryProvider(federationID);
	}

	public List<FederationID> getMyPasswordRecoveryProviders() {
		checkLogin();
		return SecurityManager.getInstance().getMyPasswordRecoveryProviders();
	}

	public List<FederationID> getMyPendingPasswordRecoveryProviders() {
		checkLogin();
		return SecurityManager.getInstance().getMyPendingPasswordRecoveryProviders();
	}

	public ConversationID getMyPasswordRecoveryConversationID() {
		checkLogin();
		return SecurityManager.getInstance().getMyPasswordRecoveryConversationID();
	}

	public boolean isPasswordRecoveryEnabled() {
		return SecurityManager.getInstance().isPasswordRecoveryEnabled();
	}

	public boolean isMyPasswordRecoveryProvider(FederationID federationID) {
		checkLogin();
		return SecurityManager.getInstance().isMyPasswordRecoveryProvider(federationID);
	}

	public boolean isMyPendingPasswordRecoveryProvider(FederationID federationID) {
		checkLogin();
		return SecurityManager.getInstance().isMyPendingPasswordRecoveryProvider(federationID);
	}

	/**
	 * Two overloads answer the same question for a single endpoint or for a whole federation.
	 */
	public boolean amIAPasswordRecoveryProviderFor(EndpointID endpointID) {
		checkLogin();
		return SecurityManager.getInstance().amIAPasswordRecoveryProviderFor(endpointID);
	}

	public boolean amIAPasswordRecoveryProviderFor(FederationID federationID) {
		checkLogin();
		return SecurityManager.getInstance().amIAPasswordRecoveryProviderFor(federationID);
	}

	/**
	 * Needs no login, unlike validateRecoveryPassword below.
	 */
	public synchronized String generateRecoveryPassword() {
		return SecurityManager.getInstance().generateRecoveryPassword();
	}

	public synchronized String validateRecoveryPassword(EndpointID endpointID, String recoveryPassword) {
		checkLogin();
		return SecurityManager.getInstance().validateRecoveryPassword(endpointID, recoveryPassword);
	}

	/**
	 * These information queries check login first and then require an MCP; every other role gets
	 * the same "wrong endpointType" error.
	 */
	public FederationInformation getFederationInformation(FederationID federationID) {
		checkLogin();
		if (iAmAnMCP) {
			return SubscriptionManager.getInstance().getFederationInformation(federationID);
		}
		throw new MiviViaException("Invalid request, wrong endpointType");
	}

	public EndpointInformation getEndpointInformation(EndpointID endpointID) {
		checkLogin();
		if (iAmAnMCP) {
			return SubscriptionManager.getInstance().getEndpointInformation(endpointID);
		}
		throw new MiviViaException("Invalid request, wrong endpointType");
	}

	public List<FederationInformation> getAllFederationInformation() {
		checkLogin();
		if (iAmAnMCP) {
			return SubscriptionManager.getInstance().getAllFederationInformation();
		}
		throw new MiviViaException("Invalid request, wrong endpointType");
	}

	/**
	 * Purge results come straight from the subscription manager; only MCPs may call this or
	 * purgeEndpointInformation.
	 */
	public boolean purgeFederationInformation(FederationID federationID) {
		checkLogin();
		if (iAmAnMCP) {
			return SubscriptionManager.getInstance().purgeFederationInformation(federationID);
		}
		throw new MiviViaException("Invalid request, wrong endpointType");
	}

	public boolean purgeEndpointInformation(EndpointID endpointID) {
		checkLogin();
		if (iAmAnMCP) {
			return SubscriptionManager.getInstance().purgeEndpointInformation(endpointID);
		}
		throw new MiviViaException("Invalid request, wrong endpointType");
	}

	public Map<String, List<EndpointID>> getEmailAddressToEndpointID() {
		checkLogin();
		if (iAmAnMCP) {
			return SubscriptionManager.getInstance().getEmailAddressToEndpointID();
		}
		throw new MiviViaException("Invalid request, wrong endpointType");
	}

	//************************************************************
	// Tokens
	//************************************************************

	public void consumeTokens(Map<TokenType, Double> tokens) {
		checkLogin();
		SubscriptionManager.getInstance().consumeTokens(tokens);
	}

	/**
	 * GTS input is queued with the sentinel manager under the given write token; flushGTSInput
	 * asks it to flush.
	 */
	public void recordGTSInput(String writeToken, GTSInput gtsInput) {
		checkLogin();
		SentinelGTSManager.getInstance().recordGTS(writeToken, gtsInput);
	}

	public void flushGTSInput() {
		checkLogin();
		SentinelGTSManager.getInstance().flush();
	}

	/**
	 * Returns per-address token totals, only for MCPs; the role check follows the login check.
	 */
	public Map<String, Map<TokenType, Double>> getTokenCounts(Set<String> emailAddresses) {
		checkLogin();
		if (iAmAnMCP) {
			return SubscriptionManager.getInstance().getTokenCounts(emailAddresses);
		} else {
			throw new MiviViaException("Not an MCP");
		}
	}

	/**
	 * Subscription queries report the application and feature subscriptions known to the
	 * subscription manager.
	 */
	public boolean isSubscribed(ApplicationType applicationType) {
		checkLogin();
		return SubscriptionManager.getInstance().isSubscribed(applicationType);
	}

	public List<ApplicationType> getSubscriptions() {
		checkLogin();
		return SubscriptionManager.getInstance().getApplicationSubscriptions();
	}

	public boolean isFeatureSubscribed(SubscriptionFeature subscriptionFeature) {
		checkLogin();
		return SubscriptionManager.getInstance().isFeatureSubscribed(subscriptionFeature);
	}

	public List<SubscriptionFeature> getFeatureSubscriptions() {
		checkLogin();
		return SubscriptionManager.getInstance().getFeatureSubscriptions();
	}

	/**
	 * Subscription change listeners are not tracked here, so purgeListeners leaves them
	 * registered.
	 */
	public void addSubscriptionChangeListener(SubscriptionChangeListener listener) {
		checkLogin();
		SubscriptionManager.getInstance().addSubscriptionChangeListener(listener);
	}

	public void removeSubscriptionChangeListener(SubscriptionChangeListener listener) {
		checkLogin();
		SubscriptionManager.getInstance().removeSubscriptionChangeListener(listener);
	}

	/**
	 * use this to create a new secure file
	 *
	 * @param fileName
	 * @return
	 */
	public SecureFile createSecureFile(String fileName) {
		checkLogin();
		return SecureFileSystem.createSecureFile(fileName);
	}

	/**
	 * use this to get a secure file
	 *
	 * @param fileName
	 * @return
	 */
	public SecureFile getSecureFile(String fileName) {
		checkLogin();
		return SecureFileSystem.getSecureFile(fileName);
	}

	/**
	 * use this to get all secure files with the given base name
	 *
	 * @param baseFileName
	 * @return
	 */
	public List<String> getSecureFiles(String baseFileName) {
		checkLogin();
		return SecureFileSystem.getSecureFiles(baseFileName);
	}

	/**
	 * delete and save act on the SecureFile object itself; this class adds only the login guard.
	 */
	public boolean deleteSecureFile(SecureFile secureFile) {
		checkLogin();
		return secureFile.delete();
	}

	public void saveSecureFile(SecureFile secureFile) {
		checkLogin();
		secureFile.save();
	}

	/**
	 * checks to see if the secure file exists without fetching it
	 *
	 * @param fileName
	 * @return
	 */
	public boolean isSecureFileExists(String fileName) {
		checkLogin();
		return SecureFileSystem.isSecureFileExists(fileName);
	}

	/**
	 * use this to flush all secure files
	 */
	public void flushSecureFiles() {
		checkLogin();
		SecureFileSystem.flushSecureFiles();
	}

	/**
	 * MCPs only
	 *
	 * @param listener
	 */
	public void addAssistanceChangeListener(AssistanceChangeListener listener) {
		checkLogin();
		if (iAmAnMCP) {
			Transporter.getInstance().addAssistanceChangeListener(listener);
			return;
		}
		throw new MiviViaException("Invalid request, wrong endpointType");
	}

	/**
	 * MCPs only
	 *
	 * @param listener
	 */
	public void removeAssistanceChangeListener(AssistanceChangeListener listener) {
		checkLogin();
		if (iAmAnMCP) {
			Transporter.getInstance().removeAssistanceChangeListener(listener);
			return;
		}
		throw new MiviViaException("Invalid request, wrong endpointType");
	}

	/**
	 * MCPs only
	 */
	public void sendAssist(AssistanceType assistanceType, EndpointID originID, EndpointID destinationID, Signet signet, FederationID federationID, Boolean makeOutcast, long when, ReplyHandler replyHandler) {
		checkLogin();
		if (iAmAnMCP) {
			// The final true argument and the makeOutcast and when values are passed into the
			// payload unchanged.
			Payload assistPayload = Payload.assist(assistanceType, originID, destinationID, signet, federationID, makeOutcast, when, true);
			EndpointID endpointIDToSendAssistTo = AssistanceType.isRoutedByDestination(assistanceType) ? destinationID : originID;
			Transporter.getInstance().sendAssist(endpointIDToSendAssistTo, assistPayload, TimeUnit.SECONDS.toMillis(60), replyHandler);
			return;
		}
		throw new MiviViaException("Invalid request, wrong endpointType");
	}

	//************************************************************
	//* Zeroization
	//************************************************************

	/**
	 * zeroizes this endpoint after validating the zeroization password
	 *
	 * @param clearTextPassword the zeroization password
	 */
	public synchronized void zeroize(String clearTextPassword) {
		if (SecurityManager.getInstance().validateZeroizationPassword(clearTextPassword)) {
			purgeListeners();
			loggedIn = false;
			SecurityManager.getInstance().zeroize(clearTextPassword);
			return;
		}
		throw new MiviViaException("Zeroization failed, invalid password");
	}

	/**
	 * The zeroizer settings from here through shakeDetected all require an active session and
	 * forward to the security manager.
	 */
	public void setZeroizerPassword(String clearTextPassword) {
		checkLogin();
		SecurityManager.getInstance().setZeroizerPassword(clearTextPassword);
	}

	public boolean validateZeroizationPassword(String clearTextPassword) {
		checkLogin();
		return SecurityManager.getInstance().validateZeroizationPassword(clearTextPassword);
	}

	public boolean isZeroizerPasswordSet() {
		checkLogin();
		return SecurityManager.getInstance().isZeroizerPasswordSet();
	}

	public boolean isZeroizerPasswordEnabled() {
		checkLogin();
		return SecurityManager.getInstance().isZeroizerPasswordEnabled();
	}

	public void setZeroizerPasswordEnabled(boolean state) {
		checkLogin();
		SecurityManager.getInstance().setZeroizerPasswordEnabled(state);
	}

	public void shakeDetected() {
		checkLogin();
		SecurityManager.getInstance().shakeDetected();
	}

	// ***********************************************************
	// * EndpointFactory methods
	// ***********************************************************

	public Endpoint getEndpoint(EndpointID endpointID) {
		checkLogin();
		return EndpointFactory.getEndpoint(endpointID);
	}

	public Endpoint getPrimaryEndpoint(FederationID federationID) {
		checkLogin();
		return EndpointFactory.getPrimaryEndpoint(federationID);
	}

	public Endpoint getActiveEndpoint(FederationID federationID) {
		checkLogin();
		return EndpointFactory.getActiveEndpoint(federationID);
	}

	/**
	 * use this to return the {@link io.miviVia.networking.ConnectionType} to the federation
	 *
	 * @param federationID
	 * @return
	 */
	public ConnectionType getFederationConnectionType(FederationID federationID) {
		checkLogin();
		return Transporter.getInstance().getFederationConnectionType(federationID);
	}

	/**
	 * use this to return the {@link io.miviVia.networking.ConnectionType} to the counter party endpoint
	 *
	 * @param endpointID
	 * @return
	 */
	public ConnectionType getEndpointConnectionType(EndpointID endpointID) {
		checkLogin();
		return Transporter.getInstance().getEndpointConnectionType(endpointID);
	}

	/**
	 * Totals are counted by the endpoint factory; no caching happens here.
	 */
	public long getTotalEndpoints() {
		checkLogin();
		return EndpointFactory.getTotalEndpoints();
	}

	public long getTotalFederations() {
		checkLogin();
		return EndpointFactory.getTotalFederations();
	}

	public List<Endpoint> getAllOtherEndpoints() {
		checkLogin();
		return EndpointFactory.getAllOtherEndpoints();
	}

	public List<EndpointID> getMCPIDs() {
		checkLogin();
		return EndpointFactory.getMCPIDs();
	}

	public List<EndpointID> getReplicatorIDs() {
		checkLogin();
		return EndpointFactory.getReplicatorIDs();
	}

	public List<Endpoint> getReplicators() {
		checkLogin();
		return EndpointFactory.getReplicators();
	}

	/**
	 * tells you whether you are connected to a replicator or not
	 *
	 * @return
	 */
	public boolean isReplicatorConnected() {
		checkLogin();
		return Transporter.getInstance().isReplicatorConnected();
	}

	/**
	 * tells you whether you are looking for replicators or not
	 *
	 * @return
	 */
	public boolean isReplicatorDiscovery() {
		checkLogin();
		return Transporter.getInstance().isReplicatorDiscovery();
	}

	public List<EndpointID> getAllOtherEndpointIDs() {
		checkLogin();
		return EndpointFactory.getAllOtherEndpointIDs();
	}

	public List<EndpointID> getAllEndpointIDs() {
		checkLogin();
		return EndpointFactory.getAllEndpointIDs();
	}

	/**
	 * returns the federation IDs that support the federation feature specified
	 *
	 * @param feature
	 * @return
	 */
	public List<FederationID> getFederationIDsThatSupport(FederationFeature feature) {
		checkLogin();
		return EndpointFactory.getFederationIDsThatSupport(feature);
	}

	/**
	 * similar to {@link #getFederationIDsThatSupport(FederationFeature)} but returns
	 * the primary endpoints
	 *
	 * @param feature
	 * @return
	 */
	public List<Endpoint> getPrimaryEndpointsThatSupport(FederationFeature feature) {
		checkLogin();
		return EndpointFactory.getPrimaryEndpointsThatSupport(feature);
	}

	/**
	 * Determines whether a given federation supports a given feature
	 *
	 * @param federationID
	 * @param feature
	 * @return
	 */
	public boolean isFederatedFeatureSupportedByFederation(FederationID federationID, FederationFeature feature) {
		checkLogin();
		return EndpointFactory.isFederatedFeatureSupportedByFederation(federationID, feature);
	}

	/**
	 * Adding and removing trusted tags pass the adapter clock's current time and a true flag to
	 * the connection agent.
	 */
	public void addTrustedTag(TagID tagID) {
		checkLogin();
		ConnectionAgent.getInstance().handleAddTrustedTag(tagID, getSystemCurrentTimeMillis(), true);
	}

	public void removeTrustedTag(TagID tagID) {
		checkLogin();
		ConnectionAgent.getInstance().handleRemoveTrustedTag(tagID, getSystemCurrentTimeMillis(), true);
	}

	/**
	 * These two trusted-tag queries have no login check and go straight to the connection agent.
	 */
	public boolean isTagTrusted(TagID tagID) {
		return ConnectionAgent.getInstance().isTagTrusted(tagID);
	}

	public List<TagID> getTrustedTags() {
		return ConnectionAgent.getInstance().getTrustedTags();
	}

	/**
	 * Trusted tag members are looked up by the salutation manager, either as one set or grouped by
	 * tag.
	 */
	public Set<TrustedTagMember> lookupMyTrustedTagMembers() {
		checkLogin();
		return SalutationManager.getInstance().lookupMyTrustedTagMembers();
	}

	public Map<Tag, Set<TrustedTagMember>> lookupMyTrustedTagMembersByTag() {
		checkLogin();
		return SalutationManager.getInstance().lookupMyTrustedTagMembersByTag();
	}

	/**
	 * Identity of this endpoint comes from the endpoint factory and requires an active session.
	 */
	public Endpoint getMyEndpoint() {
		checkLogin();
		return EndpointFactory.getMyEndpoint();
	}

	public EndpointID getMyEndpointID() {
		checkLogin();
		return EndpointFactory.getMyEndpointID();
	}

	/**
	 * The hyper content goes to the factory's handle method, while the image has its own put
	 * method.
	 */
	public void putEndpointHyperContent(HyperContent hyperContent) {
		checkLogin();
		EndpointFactory.handlePutHyperContent(hyperContent);
	}

	public void putEndpointImage(HyperContent image) {
		checkLogin();
		EndpointFactory.putEndpointImage(image);
	}

	/**
	 * Endpoint and federation feature changes are applied by the endpoint factory.
	 */
	public void addEndpointFeature(EndpointFeature feature) {
		checkLogin();
		EndpointFactory.addEndpointFeature(feature);
	}

	public void removeEndpointFeature(EndpointFeature feature) {
		checkLogin();
		EndpointFactory.removeEndpointFeature(feature);
	}

	/**
	 * determines whether or not the remote federation has a member that supports this feature
	 *
	 * @param federationID
	 * @param feature      the endpoint feature
	 * @return
	 */
	public boolean doesAnyMemberSupport(FederationID federationID, EndpointFeature feature) {
		checkLogin();
		return EndpointFactory.doesAnyMemberSupport(federationID, feature);
	}

	/**
	 * returns the federation IDs that support this feature
	 *
	 * @param feature
	 * @return
	 */
	public List<FederationID> getFederationIDsThatSupport(EndpointFeature feature) {
		checkLogin();
		return EndpointFactory.getFederationIDsThatSupport(feature);
	}

	/**
	 * Connection and conversation decision policies are stored separately by the endpoint factory.
	 */
	public DecisionPolicy getConnectionDecisionPolicy() {
		checkLogin();
		return EndpointFactory.getConnectionDecisionPolicy();
	}

	public void setConnectionDecisionPolicy(DecisionPolicy policy) {
		checkLogin();
		EndpointFactory.setConnectionDecisionPolicy(policy);
	}

	public DecisionPolicy getConversationDecisionPolicy() {
		checkLogin();
		return EndpointFactory.getConversationDecisionPolicy();
	}

	public void setConversationDecisionPolicy(DecisionPolicy policy) {
		checkLogin();
		EndpointFactory.setConversationDecisionPolicy(policy);
	}

	public void addFederationFeature(FederationFeature feature) {
		checkLogin();
		EndpointFactory.addFederationFeature(feature);
	}

	public void removeFederationFeature(FederationFeature feature) {
		checkLogin();
		EndpointFactory.removeFederationFeature(feature);
	}

	/**
	 * The overloads below read or write this endpoint's own name, icon and description when no
	 * EndpointID is given, and another endpoint's when one is.
	 */
	public void putEndpointName(String name) {
		checkLogin();
		EndpointFactory.putEndpointName(name);
	}

	public boolean isModeratorOf(Endpoint endpoint) {
		checkLogin();
		return EndpointFactory.isModeratorOf(endpoint);
	}

	public void putPublicName(String publicName) {
		checkLogin();
		EndpointFactory.putPublicName(publicName);
	}

	public void putPublicName(EndpointID endpointID, String publicName) {
		checkLogin();
		EndpointFactory.putPublicName(endpointID, publicName);
	}

	public String getPublicName() {
		checkLogin();
		return EndpointFactory.getPublicName();
	}

	public String getPublicName(EndpointID endpointID) {
		checkLogin();
		return EndpointFactory.getPublicName(endpointID);
	}

	public void putPublicIcon(long publicIcon) {
		checkLogin();
		EndpointFactory.putPublicIcon(publicIcon);
	}

	public void putPublicIcon(EndpointID endpointID, long publicIcon) {
		checkLogin();
		EndpointFactory.putPublicIcon(endpointID, publicIcon);
	}

	public long getPublicIcon() {
		checkLogin();
		return EndpointFactory.getPublicIcon();
	}

	public long getPublicIcon(EndpointID endpointID) {
		checkLogin();
		return EndpointFactory.getPublicIcon(endpointID);
	}

	public void putDeviceDescription(String deviceDescription) {
		checkLogin();
		EndpointFactory.putDeviceDescription(deviceDescription);
	}

	public String getDeviceDescription() {
		checkLogin();
		return EndpointFactory.getDeviceDescription();
	}

	public String getDeviceDescription(EndpointID endpointID) {
		checkLogin();
		return EndpointFactory.getDeviceDescription(endpointID);
	}

	public DeviceType getDeviceType(EndpointID endpointID) {
		checkLogin();
		return EndpointFactory.getDeviceType(endpointID);
	}

	/**
	 * @param baseURL              base URL of the validation request
	 * @param applicationName      name of the application
	 * @param additionalParameters for example, {greeting: Hello, replyCode : 7623, ...}
	 * @param emailAddress         the email address
	 * @param timeStamp            the timestamp
	 * @param locale
	 */
	public boolean sendEmailValidationRequest(String baseURL, String applicationName, HashMap<String, String> additionalParameters, String emailAddress, long timeStamp, Locale locale) {
		ValidationRequest validationRequest = new ValidationRequest(baseURL, applicationName, additionalParameters, emailAddress, timeStamp, locale);
		//get the encoded core public key and add it to the SecurityManager
		EmailValidationClient emailValidationClient = new EmailValidationClient();
		Signet coreSignet = emailValidationClient.sendEmailValidationRequest(validationRequest);
		if (coreSignet != null) {
			SecurityManager.getInstance().setCoreEncodedPublicKey(coreSignet.getFederationID(), coreSignet.getEncodedPublicKey());
			return true;
		}
		return false;
	}

	/**
	 * Needs no login and returns false until a core key has been stored, for example by
	 * sendEmailValidationRequest; initialize relies on this check for human endpoints.
	 */
	public boolean isEmailValid(SignedEmailAddress signedEmailAddress) {
		if (!SecurityManager.getInstance().isCoreEncodedPublicKey()) {
			//the core public key has not been set for this device
			return false;
		}
		return SecurityManager.getInstance().verifySignedEmailAddress(SecurityManager.getInstance().getEncodedPublicKey(), signedEmailAddress);
	}

	/**
	 * Signed email addresses are added and removed through the endpoint factory with a true flag.
	 */
	public void addSignedEmailAddress(SignedEmailAddress signedEmailAddress) {
		checkLogin();
		EndpointFactory.addSignedEmailAddress(signedEmailAddress, true);
	}

	public void removeSignedEmailAddress(SignedEmailAddress signedEmailAddress) {
		checkLogin();
		EndpointFactory.removeSignedEmailAddress(signedEmailAddress, true);
	}

	public SignedEmailAddress getSignedEmailAddress() {
		checkLogin();
		return EndpointFactory.getSignedEmailAddress();
	}

	/**
	 * Unimplemented, always returns true
	 *
	 * @param subject
	 * @param toEmailAddresses
	 * @param emailBody
	 * @return
	 */
	public boolean sendEmail(String subject, List<String> toEmailAddresses, String emailBody) {
		checkLogin();
		return true;
	}

	/**
	 * The full list of signed addresses comes from the endpoint factory; getSignedEmailAddress
	 * above returns a single one.
	 */
	public List<SignedEmailAddress> getSignedEmailAddresses() {
		checkLogin();
		return EndpointFactory.getSignedEmailAddresses();
	}

	/**
	 * Muting can be set per endpoint or per whole federation.
	 */
	public boolean isEndpointMuted(EndpointID endpointID) {
		checkLogin();
		return EndpointFactory.isEndpointMuted(endpointID);
	}

	public void setEndpointMuted(EndpointID endpointID, boolean state) {
		checkLogin();
		EndpointFactory.setEndpointMuted(endpointID, state);
	}

	public void setFederationMuted(FederationID federationID, boolean state) {
		checkLogin();
		EndpointFactory.setFederationMuted(federationID, state);
	}

	/**
	 * Metadata is available for a given endpoint or, without an argument, for this endpoint.
	 */
	public EndpointMetaData getEndpointMetaData(EndpointID endpointID) {
		checkLogin();
		return EndpointFactory.getMetaData(endpointID);
	}

	public EndpointMetaData getEndpointMetaData() {
		checkLogin();
		return EndpointFactory.getMyMetaData();
	}

	/**
	 * Sets the default life cycle policy.
	 *
	 * @param policy default life cycle policy
	 */
	public void setDefaultLifeCyclePolicy(LifeCyclePolicy policy) {
		// Default life cycle and distribution policies are held by the endpoint factory.
		checkLogin();
		EndpointFactory.setDefaultLifeCyclePolicy(policy);
	}

	public LifeCyclePolicy getDefaultLifeCyclePolicy() {
		checkLogin();
		return EndpointFactory.getDefaultLifeCyclePolicy();
	}

	/**
	 * @param policy to put
	 */
	public void setDefaultDistributionPolicy(DistributionPolicy policy) {
		checkLogin();
		EndpointFactory.setDefaultDistributionPolicy(policy);
	}

	public DistributionPolicy getDefaultDistributionPolicy() {
		checkLogin();
		return EndpointFactory.getDefaultDistributionPolicy();
	}

	/**
	 * Active connections are reported by the transporter as endpoint IDs.
	 */
	public List<EndpointID> getActiveConnections() {
		checkLogin();
		return Transporter.getInstance().getActiveConnections();
	}

	/**
	 * Tracked locally and registered with the endpoint factory, so purgeListeners can remove it
	 * later.
	 */
	public void addEndpointChangeListener(EndpointChangeListener listener) {
		checkLogin();
		endpointChangeListeners.addIfAbsent(listener);
		EndpointFactory.addEndpointChangeListener(listener);
	}

	public void removeEndpointChangeListener(EndpointChangeListener listener) {
		checkLogin();
		endpointChangeListeners.remove(listener);
		EndpointFactory.removeEndpointChangeListener(listener);
	}

	/**
	 * Tracked locally and registered with the transporter; removal below updates both.
	 */
	public void addEndpointConnectionChangeListener(EndpointConnectionChangeListener listener) {
		checkLogin();
		endpointConnectionChangeListeners.addIfAbsent(listener);
		Transporter.getInstance().addEndpointConnectionChangeListener(listener);
	}

	public void removeEndpointConnectionChangeListener(EndpointConnectionChangeListener listener) {
		checkLogin();
		endpointConnectionChangeListeners.remove(listener);
		Transporter.getInstance().removeEndpointConnectionChangeListener(listener);
	}

	/**
	 * Connection attempts are triggered manually through the transporter, for one endpoint or for
	 * all.
	 */
	public void attemptConnection(EndpointID endpointID) {
		checkLogin();
		Transporter.getInstance().manuallyAttemptConnection(endpointID);
	}

	/**
	 * Manually attempts connections
	 */
	public void attemptConnections() {
		checkLogin();
		Transporter.getInstance().manuallyAttemptConnections();
	}

	/**
	 * MCPs only
	 *
	 * @param tagID
	 * @param tagName
	 * @param emailAddress
	 * @param attributes
	 */
	public void addCoreTag(TagID tagID, String tagName, String emailAddress, Map<String, String> attributes) {
		if (!iAmAnMCP) {
			throw new MiviViaException("Not allowed");
		}
		checkLogin();
		SubscriptionManager.getInstance().addCoreTag(tagID, tagName, emailAddress, attributes, getSystemCurrentTimeMillis());
	}

	/**
	 * MCPs only
	 *
	 * @param emailAddress
	 * @return
	 */
	public List<CoreTagContainer> getCoreTags(String emailAddress, boolean hashed) {
		if (!iAmAnMCP) {
			throw new MiviViaException("Not allowed");
		}
		checkLogin();
		return SubscriptionManager.getInstance().getCoreTags(emailAddress, hashed);
	}

	/**
	 * MCPs only
	 *
	 * @param emailAddress
	 * @return
	 */
	public List<Tag> getClaimedCoreTags(String emailAddress) {
		if (!iAmAnMCP) {
			throw new MiviViaException("Not allowed");
		}
		checkLogin();
		return SubscriptionManager.getInstance().getClaimedCoreTags(emailAddress);
	}

	/**
	 * MCPs only
	 *
	 * @param tagID
	 * @param emailAddress
	 */
	public void deleteCoreTag(TagID tagID, String emailAddress, boolean hashed) {
		if (!iAmAnMCP) {
			throw new MiviViaException("Not allowed");
		}
		checkLogin();
		SubscriptionManager.getInstance().deleteCoreTag(tagID, emailAddress, hashed, getSystemCurrentTimeMillis());
	}

	/**
	 * @param tag          to add
	 * @param federationID
	 */
	public void addTag(Tag tag, FederationID federationID) {
		checkLogin();
		EndpointFactory.handleAddTag(tag, federationID, getSystemCurrentTimeMillis(), true);
	}

	/**
	 * removeSubscriptions is passed through to the endpoint factory unchanged.
	 */
	public void deleteTag(Tag tag, FederationID federationID, boolean removeSubscriptions) {
		checkLogin();
		EndpointFactory.handleDeleteTag(tag, federationID, getSystemCurrentTimeMillis(), true, removeSubscriptions);
	}

	public boolean isStarTagValid(Tag starTag, FederationID counterPartyFederationID) {
		checkLogin();
		return EndpointFactory.isStarTagValid(starTag, counterPartyFederationID);
	}

	public List<Tag> getPublicTags(FederationID federationID) {
		checkLogin();
		return EndpointFactory.getPublicTags(federationID);
	}

	/**
	 * The federation ID is fetched from the factory before getPublicTags runs its login check, so
	 * the factory is called even when no session is active.
	 */
	public List<Tag> getMyPublicTags() {
		return getPublicTags(EndpointFactory.getMyFederationID());
	}

	public List<Tag> getDotTags(FederationID federationID) {
		checkLogin();
		return EndpointFactory.getDotTags(federationID);
	}

	/**
	 * Same order as getMyPublicTags: the factory is asked for the federation ID before the login
	 * check.
	 */
	public List<Tag> getMyDotTags() {
		return getDotTags(EndpointFactory.getMyFederationID());
	}

	/**
	 * Actuator command priority and scene state are stored per conversation by the conversation
	 * factory.
	 */
	public int getActuatorCommandPriority(ConversationID conversationID) {
		checkLogin();
		return ConversationFactory.getActuatorCommandPriority(conversationID);
	}

	public void setActuatorCommandPriority(ConversationID conversationID, int priority) {
		checkLogin();
		ConversationFactory.setActuatorCommandPriority(conversationID, priority);
	}

	public SceneState getSceneState(ConversationID conversationID) {
		checkLogin();
		return ConversationFactory.getSceneState(conversationID);
	}

	public void setSceneState(ConversationID conversationID, SceneState state) {
		checkLogin();
		ConversationFactory.setSceneState(conversationID, state);
	}

	/**
	 * Control relationships between federations are stored and answered by the endpoint factory.
	 */
	public void setControlledBy(FederationID federationID) {
		checkLogin();
		EndpointFactory.setControlledBy(federationID);
	}

	public FederationID getControlledBy(EndpointID endpointID) {
		checkLogin();
		return EndpointFactory.getControlledBy(endpointID);
	}

	public boolean isControlledByMe(FederationID federationUnderControlID) {
		checkLogin();
		return EndpointFactory.isControlledByMe(federationUnderControlID);
	}

	public boolean isControlledBy(FederationID federationUnderControlID, FederationID controllingFederationID) {
		checkLogin();
		return EndpointFactory.isControlledBy(federationUnderControlID, controllingFederationID);
	}

	public List<Endpoint> getThingsControlledByMe() {
		checkLogin();
		return EndpointFactory.getThingsControlledByMe();
	}

	public List<Endpoint> getThingsNotControlledByMe() {
		checkLogin();
		return EndpointFactory.getThingsNotControlledByMe();
	}

	public List<Endpoint> getThingsControlledBy(FederationID federationID) {
		checkLogin();
		return EndpointFactory.getThingsControlledBy(federationID);
	}

	/**
	 * Commanded values are kept per actuator type and priority; removeAllCommandedValues clears
	 * them all.
	 */
	public void setCommandedValue(ActuatorType actuatorType, int priority, String value) {
		checkLogin();
		EndpointFactory.setCommandedValue(actuatorType, priority, value);
	}

	public void removeCommandedValue(ActuatorType actuatorType, int priority) {
		checkLogin();
		EndpointFactory.removeCommandedValue(actuatorType, priority);
	}

	public void removeAllCommandedValues() {
		checkLogin();
		EndpointFactory.removeAllCommandedValues();
	}

	/**
	 * The actuator and sensor spec lists describe this endpoint when set here and other endpoints
	 * when queried by EndpointID.
	 */
	public void setMyActuatorCommandsConsumed(List<ActuatorCommandSpec> specs) {
		checkLogin();
		EndpointFactory.setMyActuatorCommandsConsumed(specs);
	}

	public List<ActuatorCommandSpec> getMyActuatorCommandsConsumed() {
		checkLogin();
		return EndpointFactory.getMyActuatorCommandsConsumed();
	}

	public List<ActuatorCommandSpec> getActuatorCommandsConsumed(EndpointID endpointID) {
		checkLogin();
		return EndpointFactory.getActuatorCommandsConsumed(endpointID);
	}

	/**
	 * Unlike the static getGeoLocation, which asks the adapter without a login, these two go
	 * through the navigator and need an active session.
	 */
	public GeoLocation getMyGeoLocation() {
		checkLogin();
		return Navigator.getInstance().getMyGeoLocation();
	}

	public GeoLocation getGeoLocation(InetAddress inetAddress) {
		checkLogin();
		return Navigator.getInstance().getGeoLocation(inetAddress);
	}

	/**
	 * This overload manages core sensors for the caller itself and is open to any logged-in role;
	 * the email-address overloads are MCP-only.
	 */
	public void addCoreSensor(SensorType sensorType, String writeToken) {
		checkLogin();
		SubscriptionManager.getInstance().addCoreSensor(sensorType, writeToken);
	}

	public List<SensorSpec> getCoreSensors() {
		checkLogin();
		return SubscriptionManager.getInstance().getCoreSensors();
	}

	/**
	 * Login first, then MCP role; a non-MCP gets "You must be an MCP to use this api".
	 */
	public void addCoreSensor(String emailAddress, SensorType sensorType, String writeToken) {
		checkLogin();
		if (iAmAnMCP) {
			SubscriptionManager.getInstance().addCoreSensor(emailAddress, sensorType, writeToken);
			return;
		}
		throw new MiviViaException("You must be an MCP to use this api");
	}

	public List<SensorSpec> getCoreSensors(String emailAddress) {
		checkLogin();
		if (iAmAnMCP) {
			return SubscriptionManager.getInstance().getCoreSensors(emailAddress);
		}
		throw new MiviViaException("You must be an MCP to use this api");
	}

	/**
	 * Only MCPs may list core sensors grouped by bound federation.
	 */
	public Map<FederationID, List<SensorSpec>> getBoundFederationCoreSensors() {
		checkLogin();
		if (iAmAnMCP) {
			return SubscriptionManager.getInstance().getBoundFederationCoreSensors();
		}
		throw new MiviViaException("You must be an MCP to use this api");
	}

	public void removeCoreSensor(SensorType sensorType) {
		checkLogin();
		SubscriptionManager.getInstance().removeCoreSensor(sensorType);
	}

	public void removeCoreSensor(String emailAddress, SensorType sensorType) {
		checkLogin();
		if (iAmAnMCP) {
			SubscriptionManager.getInstance().removeCoreSensor(emailAddress, sensorType);
			return;
		}
		throw new MiviViaException("You must be an MCP to use this api");
	}

	public List<SensorSpec> getMySensorsProduced() {
		checkLogin();
		return EndpointFactory.getMySensorsProduced();
	}

	public List<SensorSpec> getSensorsProduced(EndpointID endpointID) {
		checkLogin();
		return EndpointFactory.getSensorsProduced(endpointID);
	}

	public void setMySensorsProduced(List<SensorSpec> specs) {
		checkLogin();
		EndpointFactory.setMySensorsProduced(specs);
	}

	public List<SensorSpec> getMySensorsConsumed() {
		checkLogin();
		return EndpointFactory.getMySensorsConsumed();
	}

	public List<SensorSpec> getSensorsConsumed(EndpointID endpointID) {
		checkLogin();
		return EndpointFactory.getSensorsConsumed(endpointID);
	}

	public void setMySensorsConsumed(List<SensorSpec> specs) {
		checkLogin();
		EndpointFactory.setMySensorsConsumed(specs);
	}

	/**
	 * Sensor and actuator history comes back as maps keyed by Long, as built by the conversation
	 * factory.
	 */
	public Map<Long, SensorValue> getAllSensorValues(ConversationID conversationID, SensorType sensorType) {
		checkLogin();
		return ConversationFactory.getAllSensorValues(conversationID, sensorType);
	}

	public Map<Long, SensorValue> getLastSensorValue(ConversationID conversationID, SensorType sensorType) {
		checkLogin();
		return ConversationFactory.getLastSensorValue(conversationID, sensorType);
	}

	public Map<Long, ActuatorCommand> getAllActuatorCommands(ConversationID conversationID, ActuatorType actuatorType, EndpointID endpointID) {
		checkLogin();
		return ConversationFactory.getAllActuatorCommands(conversationID, actuatorType, endpointID);
	}

	public Map<Long, ActuatorCommand> getLastActuatorCommand(ConversationID conversationID, ActuatorType actuatorType, EndpointID endpointID) {
		checkLogin();
		return ConversationFactory.getLastActuatorCommand(conversationID, actuatorType, endpointID);
	}

	public Map<Long, String> getLastText(ConversationID conversationID) {
		checkLogin();
		return ConversationFactory.getLastText(conversationID);
	}

	/**
	 * Payment support can be asked about another federation or about this endpoint.
	 */
	public boolean isSupportsPayments(FederationID federationID) {
		checkLogin();
		return EndpointFactory.isSupportsPayments(federationID);
	}

	public boolean isSupportsPayments() {
		checkLogin();
		return EndpointFactory.isSupportsPayments();
	}

	/**
	 * Currency addresses are stored per CurrencyType by the endpoint factory; adding for an
	 * existing type follows that factory's rules.
	 */
	public void addCurrency(CurrencyType currencyType, String address) {
		checkLogin();
		EndpointFactory.addCurrency(currencyType, address);
	}

	public void removeCurrency(CurrencyType currencyType) {
		checkLogin();
		EndpointFactory.removeCurrency(currencyType);
	}

	public String getCurrencyAddress(CurrencyType currencyType) {
		checkLogin();
		return EndpointFactory.getCurrencyAddress(currencyType);
	}

	public String getCurrencyAddress(FederationID federationID, CurrencyType currencyType) {
		checkLogin();
		return EndpointFactory.getCurrencyAddress(federationID, currencyType);
	}

	public HashMap<CurrencyType, String> getCurrencyTypeToAddressMap() {
		checkLogin();
		return EndpointFactory.getCurrencyTypeToAddressMap();
	}

	public HashMap<CurrencyType, String> getCurrencyTypeToAddressMap(FederationID federationID) {
		checkLogin();
		return EndpointFactory.getCurrencyTypeToAddressMap(federationID);
	}

	public Set<CurrencyType> getCommonCurrenciesWith(Endpoint counterParty) {
		checkLogin();
		return EndpointFactory.getCommonCurrenciesWith(counterParty);
	}

	/**
	 * @return fixed promotion offers
	 */
	public Map<Long, Double> getPromotionOffers() {
		checkLogin();
		HashMap<Long, Double> result = new HashMap<>();
		result.put(1L, 1.0);
		result.put(3L, 2.5);
		result.put(7L, 5.0);
		return result;
	}

	/**
	 * The promotion duration, currency and amount are passed to the conversation factory
	 * unchanged.
	 */
	public void promotePost(ConversationID conversationID, long durationInDays, CurrencyType currencyType, double dollars) {
		checkLogin();
		ConversationFactory.promotePost(conversationID, durationInDays, currencyType, dollars);
	}

	public boolean isPromoted(ConversationID conversationID) {
		checkLogin();
		return ConversationFactory.isPromoted(conversationID);
	}

	public long getWhenPromotionExpires(ConversationID conversationID) {
		checkLogin();
		return ConversationFactory.getWhenPromotionExpires(conversationID);
	}

	public void sendFunds(FederationID federationID, CurrencyType currencyType, double amount) {
		checkLogin();
		// not implemented
	}

	// ***********************************************************
	// * Federation methods
	// ***********************************************************

	/**
	 * returns the ID of my federation
	 *
	 * @return
	 */
	public FederationID getMyFederationID() {
		checkLogin();
		return EndpointFactory.getMyFederationID();
	}

	public FederationID getFederationID(EndpointID endpointID) {
		checkLogin();
		return EndpointFactory.getFederationID(endpointID);
	}

	public List<EndpointID> getFederationMemberIDs(FederationID federationID) {
		checkLogin();
		return EndpointFactory.getFederationMemberIDs(federationID);
	}

	public List<Endpoint> getFederationMembers(FederationID federationID) {
		checkLogin();
		return EndpointFactory.getFederationMembers(federationID);
	}

	/**
	 * Determines whether or not you have a relationship with the
	 * FederationID specified
	 *
	 * @param federationID
	 * @return
	 */
	public boolean doIHaveARelationshipWith(FederationID federationID) {
		checkLogin();
		return EndpointFactory.doIHaveARelationshipWith(federationID);
	}

	public boolean isMemberOfFederation(EndpointID endpointID, FederationID federationID) {
		checkLogin();
		return EndpointFactory.isMemberOfFederation(endpointID, federationID);
	}

	/**
	 * Returns all of the FederationIDs for endpoints in the database.
	 *
	 * @return
	 */
	public List<FederationID> getAllFederationIDs() {
		checkLogin();
		return EndpointFactory.getAllFederationIDs();
	}

	/**
	 * Returns the FederationIDs of all other federations.
	 *
	 * @return
	 */
	public List<FederationID> getAllOtherFederationIDs() {
		checkLogin();
		return EndpointFactory.getAllOtherFederationIDs();
	}

	/**
	 * @param federationID for the federation
	 */
	public void addFederation(FederationID federationID) {
		// Federation changes are handled by the salutation manager.
		checkLogin();
		SalutationManager.getInstance().addFederation(federationID);
	}

	public void acceptFederation(Endpoint endpoint, TransactionID transactionID) {
		checkLogin();
		SalutationManager.getInstance().acceptFederation(endpoint, transactionID);
	}

	/**
	 * Re-federates by user decision.
	 */
	public void leaveFederation() {
		// Leaving is done by asking the connection agent to re-federate with the user decision
		// reason.
		checkLogin();
		ConnectionAgent.getInstance().reFederate(Reason.userDecisionPolicy);
	}

	/**
	 * causes the endpoint to enter federation discovery mode
	 */
	public void enableDiscovery() {
		checkLogin();
		ConnectionAgent.getInstance().enableDiscovery();
	}

	/**
	 * Database versions are read from the autonomic synchronizer, which validatePassword creates
	 * for human and thing endpoints.
	 */
	public long getMyDatabaseVersion() {
		checkLogin();
		return AutonomicSynchronizer.getInstance().getMyDatabaseVersion();
	}

	/**
	 * used to synchronize federation members
	 *
	 * @param endpointID
	 * @return
	 */
	public long getDatabaseVersion(EndpointID endpointID) {
		// Reads destinationVersion from the container the synchronizer returns for that endpoint.
		checkLogin();
		DatabaseVersionContainer container = AutonomicSynchronizer.getInstance().getDatabaseVersionContainer(endpointID);
		return container.destinationVersion;
	}

	public DatabaseState getMyState(FederationID federationID) {
		checkLogin();
		return AutonomicSynchronizer.getInstance().getMyState(federationID);
	}

	public Signet getMySignet() {
		checkLogin();
		return SalutationManager.getInstance().getMySignet();
	}

	/**
	 * Returns a map object containing the signets and whether they are currently federatable
	 *
	 * @param federationID
	 * @return
	 */
	public Map<Signet, Boolean> lookupSignets(FederationID federationID) {
		checkLogin();
		return SalutationManager.getInstance().lookupSignets(federationID);
	}

	/**
	 * The signets are copied into a new ArrayList before being handed over; both flags are false
	 * and the conversation argument is null, unlike the join requests further down.
	 */
	public void requestRelationship(List<Signet> signets) {
		checkLogin();
		SalutationManager.getInstance().requestRelationship(new ArrayList<>(signets), false, false, null);
	}

	/**
	 * The federation set is passed as it is, with the same false flags and null conversation.
	 */
	public void requestRelationship(Set<FederationID> federationIDs) {
		checkLogin();
		SalutationManager.getInstance().requestRelationship(federationIDs, false, false, null);
	}

	public void acceptRelationship(Endpoint counterParty, ConversationID conversationID, TransactionID transactionID) {
		checkLogin();
		SalutationManager.getInstance().acceptRelationship(counterParty, conversationID, transactionID);
	}

	/**
	 * The conversation ID is accepted but only the counterparty, transaction and reason reach the
	 * salutation manager.
	 */
	public void rejectRelationship(Endpoint counterParty, ConversationID conversationID, TransactionID transactionID, Reason reason) {
		checkLogin();
		SalutationManager.getInstance().rejectRelationship(counterParty, transactionID, reason);
	}

	/**
	 * request introductions to specified federation ids
	 *
	 * @param conversationID
	 * @param federationIDs  to request introductions to
	 */
	public void requestIntroduction(ConversationID conversationID, List<FederationID> federationIDs) {
		checkLogin();
		SalutationManager.getInstance().requestIntroduction(conversationID, federationIDs);
	}

	/**
	 * Make introductions to specified federation IDs
	 *
	 * @param requester
	 * @param federationIDs to introduce the requester to
	 */
	public void makeIntroductions(Endpoint requester, List<FederationID> federationIDs) {
		checkLogin();
		SalutationManager.getInstance().makeIntroductions(requester, federationIDs);
	}

	/**
	 * makeOutcast is passed through to the salutation manager when revoking the relationship.
	 */
	public void revokeRelationship(FederationID federationID, boolean makeOutcast) {
		checkLogin();
		SalutationManager.getInstance().revokeRelationship(federationID, makeOutcast);
	}

	public void removeDevice(EndpointID endpointID) {
		checkLogin();
		SalutationManager.getInstance().removeDevice(endpointID);
	}

	public boolean isFederationOutcast(FederationID federationID) {
		checkLogin();
		return EndpointFactory.isOutcast(federationID);
	}

	/**
	 * Returns a new list built from the key set of the factory's outcast map, in that map's
	 * iteration order.
	 */
	public List<FederationID> getOutcastFederationIDs() {
		checkLogin();
		return new ArrayList<>(EndpointFactory.getOutcasts().keySet());
	}

	public boolean isIntroductionRequested(FederationID federationID) {
		checkLogin();
		return SalutationManager.getInstance().isIntroductionRequested(federationID);
	}

	/**
	 * Tracked locally and registered with the salutation manager so purgeListeners can remove it.
	 */
	public void addSalutationListener(SalutationListener listener) {
		checkLogin();
		salutationListeners.addIfAbsent(listener);
		SalutationManager.getInstance().addListener(listener);
	}

	/**
	 * @param listener to remove
	 */
	public void removeSalutationListener(SalutationListener listener) {
		checkLogin();
		salutationListeners.remove(listener);
		SalutationManager.getInstance().removeListener(listener);
	}

	// ***********************************************************
	// * Conversation methods
	// ***********************************************************

	public boolean isConversationIndexingComplete() {
		checkLogin();
		return ConversationFactory.isConversationIndexingComplete();
	}

	/**
	 * Forges a new messaging conversation
	 *
	 * @param title of this conversation
	 * @return
	 */
	public Conversation createConversation(String title, HyperContent image) {
		// Defaults to a messaging conversation with no parent.
		return createConversation(title, null, image, ConversationType.messaging);
	}

	/**
	 * Forges a conversation from the specified conversation type
	 *
	 * @param title                  of this conversation
	 * @param parentConversationID
	 * @param image
	 * @param conversationType       of this conversation
	 * @return
	 */
	public Conversation createConversation(String title, ConversationID parentConversationID, HyperContent image, ConversationType conversationType) {
		checkLogin();
		return ConversationFactory.createConversation(title, parentConversationID, image, conversationType);
	}

	public Conversation createConversation(String title, ConversationID parentConversationID, HyperContent image, ConversationType conversationType, List<FederationID> subscriberIDs) {
		checkLogin();
		return ConversationFactory.createConversation(title, parentConversationID, image, conversationType, subscriberIDs);
	}

	/**
	 * Creates a conversation of the given type without title, parent or image
	 *
	 * @param conversationType
	 * @return
	 */
	public Conversation createConversation(ConversationType conversationType) {
		// Leaves title, parent and image null and only fixes the type.
		return createConversation(null, null, null, conversationType);
	}

	/**
	 * Same as the single-argument form but also passes the subscriber list.
	 */
	public Conversation createConversation(ConversationType conversationType, List<FederationID> subscriberIDs) {
		return createConversation(null, null, null, conversationType, subscriberIDs);
	}

	/**
	 * Conversation lookups below come straight from the conversation factory.
	 */
	public boolean isConversation(ConversationID conversationID) {
		checkLogin();
		return ConversationFactory.isConversation(conversationID);
	}

	public Conversation getConversation(ConversationID conversationID) {
		checkLogin();
		return ConversationFactory.getConversation(conversationID);
	}

	/**
	 * Pending conversations are fetched separately from accepted ones by the factory.
	 */
	public Conversation getPendingConversation(ConversationID conversationID) {
		checkLogin();
		return ConversationFactory.getPendingConversation(conversationID);
	}

	public PostSummary getPostSummary(ConversationID conversationID) {
		checkLogin();
		return ConversationFactory.getPostSummary(conversationID);
	}

	public List<Conversation> getAllConversations() {
		checkLogin();
		return ConversationFactory.getAllConversations();
	}

	public List<ConversationID> getAllConversationIDs() {
		checkLogin();
		return ConversationFactory.getAllConversationIDs();
	}

	public List<Conversation> getAllConversationsByType(ConversationType conversationType) {
		checkLogin();
		return ConversationFactory.getAllConversationsByType(conversationType);
	}

	public List<ConversationID> getAllConversationIDsByType(ConversationType conversationType) {
		checkLogin();
		return ConversationFactory.getAllConversationIDsByType(conversationType);
	}

	/**
	 * Returns the conversations owned by a given federation ID.
	 *
	 * @param federationID
	 * @return
	 */
	public List<ConversationID> getConversationIDsOwnedBy(FederationID federationID) {
		checkLogin();
		return ConversationFactory.getConversationIDsOwnedBy(federationID);
	}

	/**
	 * keepExisting is passed to the factory unchanged for merging, forking and moving subscribers.
	 */
	public Conversation mergeConversations(String title, ConversationID parentConversationID, HyperContent image, ConversationType conversationType, List<ConversationID> conversationIDs, boolean keepExisting) {
		checkLogin();
		return ConversationFactory.mergeConversations(title, parentConversationID, image, conversationType, conversationIDs, keepExisting);
	}

	public Conversation forkConversation(String title, ConversationID parentConversationID, HyperContent image, ConversationType conversationType, ConversationID fromConversationID, List<FederationID> subscriberIDs, boolean keepExisting) {
		checkLogin();
		return ConversationFactory.forkConversation(title, parentConversationID, image, conversationType, fromConversationID, subscriberIDs, keepExisting);
	}

	public void moveSubscribers(ConversationID fromConversationID, ConversationID toConversationID, List<FederationID> subscriberIDs, boolean keepExisting) {
		checkLogin();
		ConversationFactory.moveSubscribers(fromConversationID, toConversationID, subscriberIDs, keepExisting);
	}

	/**
	 * Deleting and leaving stamp the change with the adapter clock's current time; leaving also
	 * passes true.
	 */
	public void deleteConversation(ConversationID conversationID) {
		checkLogin();
		ConversationFactory.deleteConversation(conversationID, getSystemCurrentTimeMillis());
	}

	public void leaveConversation(ConversationID conversationID) {
		checkLogin();
		ConversationFactory.leaveConversation(conversationID, getSystemCurrentTimeMillis(), true);
	}

	/**
	 * The caller's conversation object is given to the factory's handle method as it is.
	 */
	public void putConversation(Conversation conversation) {
		checkLogin();
		ConversationFactory.handlePutConversation(conversation);
	}

	public void setConversationType(ConversationID conversationID, ConversationType conversationType) {
		checkLogin();
		ConversationFactory.setConversationType(conversationID, conversationType);
	}

	public void putConversationTitle(ConversationID conversationID, String title) {
		checkLogin();
		ConversationFactory.putConversationTitle(conversationID, title);
	}

	public String getPublicName(ConversationID conversationID) {
		checkLogin();
		return ConversationFactory.getPublicName(conversationID);
	}

	public long getPublicIcon(ConversationID conversationID) {
		checkLogin();
		return ConversationFactory.getPublicIcon(conversationID);
	}

	public void putConversationImage(ConversationID conversationID, HyperContent image) {
		checkLogin();
		ConversationFactory.putConversationImage(conversationID, image);
	}

	public void putConversationImage(ConversationID conversationID, byte[] image, String imageType) {
		checkLogin();
		ConversationFactory.putConversationImage(conversationID, image, imageType);
	}

	/**
	 * Hyper content is put with the current time and a true flag, unlike the image puts above.
	 */
	public void putConversationHyperContent(ConversationID conversationID, HyperContent hyperContent) {
		checkLogin();
		ConversationFactory.handlePutHyperContent(conversationID, hyperContent, getSystemCurrentTimeMillis(), true);
	}

	public ConversationMetaData getConversationMetaData(ConversationID conversationID) {
		checkLogin();
		return ConversationFactory.getMetaData(conversationID);
	}

	/**
	 * Description and unviewed count are computed by the conversation factory.
	 */
	public String getLastMessageDescription(ConversationID conversationID) {
		checkLogin();
		return ConversationFactory.getLastMessageDescription(conversationID);
	}

	public long getUnViewedMessageCount(ConversationID conversationID) {
		checkLogin();
		return ConversationFactory.getUnViewedMessageCount(conversationID);
	}

	/**
	 * Muted and pinned states are stored per conversation.
	 */
	public boolean isConversationMuted(ConversationID conversationID) {
		checkLogin();
		return ConversationFactory.isConversationMuted(conversationID);
	}

	public void setConversationMuted(ConversationID conversationID, boolean state) {
		checkLogin();
		ConversationFactory.setConversationMuted(conversationID, state);
	}

	public boolean isConversationPinned(ConversationID conversationID) {
		checkLogin();
		return ConversationFactory.isConversationPinned(conversationID);
	}

	public void setConversationPinned(ConversationID conversationID, boolean state) {
		checkLogin();
		ConversationFactory.setConversationPinned(conversationID, state);
	}

	/**
	 * Sets the current marker of a conversation based on a unix time stamp.
	 *
	 * @param conversationID ID of that conversation
	 * @param time           current marker
	 */
	public void setCurrentMarker(ConversationID conversationID, long time) {
		checkLogin();
		ConversationFactory.setCurrentMarker(conversationID, time);
	}

	/**
	 * Gets the current marker for a conversation.
	 *
	 * @param conversationID of that conversation
	 * @return current marker
	 */
	public long getCurrentMarker(ConversationID conversationID) {
		checkLogin();
		return ConversationFactory.getCurrentMarker(conversationID);
	}

	/**
	 * Sets the previous marker for a conversation
	 *
	 * @param conversationID ID of that conversation
	 * @param time           previous marker
	 */
	public void setPreviousMarker(ConversationID conversationID, long time) {
		checkLogin();
		ConversationFactory.setPreviousMarker(conversationID, time);
	}

	/**
	 * Gets the previous marker of a conversation
	 *
	 * @param conversationID
	 * @return
	 */
	public long getPreviousMarker(ConversationID conversationID) {
		checkLogin();
		return ConversationFactory.getPreviousMarker(conversationID);
	}

	/**
	 * Sets the previous and current markers for a given conversation simultaneously
	 * based on a unix time stamp.
	 *
	 * @param conversationID ID of that conversation
	 * @param previousTime   previous marker
	 * @param currentTime    current marker
	 */
	public void setMarkers(ConversationID conversationID, long previousTime, long currentTime) {
		// Both markers are set in one call to handleSetMarkers with a true flag, rather than two
		// separate setter calls.
		checkLogin();
		ConversationFactory.handleSetMarkers(conversationID, previousTime, currentTime, true);
	}

	/**
	 * Gets a media marker for a specific chunk.
	 *
	 * @param rootChunkID of the chunk
	 * @return the media marker
	 */
	public long getMediaMarker(RootChunkID rootChunkID) {
		checkLogin();
		return MessageFactory.getMediaMarker(rootChunkID);
	}

	/**
	 * Sets the media marker for a specific chunk.
	 *
	 * @param rootChunkID of the chunk
	 * @param marker      the media marker
	 */
	public void setMediaMarker(RootChunkID rootChunkID, long marker) {
		checkLogin();
		MessageFactory.setMediaMarker(rootChunkID, marker, getSystemCurrentTimeMillis(), true);
	}

	/**
	 * Stamps the rejection with the later of the local clock and the invitation time, so it is
	 * never earlier than the invite: with now = 5,000 and invited = 6,000 the factory gets 6,000.
	 */
	public void rejectConversation(Conversation conversation) {
		checkLogin();
		long whenInvited = conversation.getWhenInvited(EndpointFactory.getMyFederationID());
		ConversationFactory.rejectConversation(conversation, Math.max(getSystemCurrentTimeMillis(), whenInvited));
	}

	/**
	 * Uses the same max rule as rejectConversation for the acceptance timestamp.
	 */
	public void acceptConversation(Conversation conversation) {
		checkLogin();
		long whenInvited = conversation.getWhenInvited(EndpointFactory.getMyFederationID());
		ConversationFactory.acceptConversation(conversation, Math.max(getSystemCurrentTimeMillis(), whenInvited));
	}

	/**
	 * Without a federation ID the join time is this endpoint's own.
	 */
	public long getTimeJoined(ConversationID conversationID) {
		checkLogin();
		return ConversationFactory.getTimeJoined(conversationID);
	}

	/**
	 * Gets the timeStamp of a user joining a conversation.
	 *
	 * @param conversationID
	 * @param federationID
	 * @return
	 */
	public long getTimeJoined(ConversationID conversationID, FederationID federationID) {
		checkLogin();
		return ConversationFactory.getTimeJoined(conversationID, federationID);
	}

	/**
	 * Determines whether a user has already been invited to join, but not yet accepted to join, a conversation.
	 *
	 * @param conversationID
	 * @param federationID
	 * @return
	 */
	public boolean isAlreadyInvited(ConversationID conversationID, FederationID federationID) {
		checkLogin();
		return ConversationFactory.isAlreadyInvited(conversationID, federationID);
	}

	/**
	 * @param conversationID to get invited federation ids from
	 */
	public List<FederationID> getInvitedFederationIDs(ConversationID conversationID) {
		checkLogin();
		return ConversationFactory.getInvitedFederationIDs(conversationID);
	}

	/**
	 * Makes the same factory call as outcastConversation, with the current time and true.
	 */
	public void outcastPostSummary(ConversationID postID) {
		checkLogin();
		ConversationFactory.outcastConversation(postID, getSystemCurrentTimeMillis(), true);
	}

	/**
	 * Reads the summary's conversationID field; the login check happens in the overload it calls.
	 */
	public void outcastPostSummary(PostSummary postSummary) {
		outcastPostSummary(postSummary.conversationID);
	}

	public void outcastConversation(ConversationID conversationID) {
		checkLogin();
		ConversationFactory.outcastConversation(conversationID, getSystemCurrentTimeMillis(), true);
	}

	/**
	 * Batch outcasts and restores are stamped with one current time for the whole list.
	 */
	public void outcastConversations(List<ConversationID> conversationIDs) {
		checkLogin();
		ConversationFactory.outcastConversations(conversationIDs, getSystemCurrentTimeMillis(), true);
	}

	public long getTotalOutcastConversations() {
		checkLogin();
		return ConversationFactory.getTotalOutcastConversations();
	}

	public List<ConversationID> getOutcastConversationIDs() {
		checkLogin();
		return ConversationFactory.getOutcastConversationIDs();
	}

	/**
	 * Clearing outcasts is also stamped with the current time.
	 */
	public void clearOutcastConversations() {
		checkLogin();
		ConversationFactory.clearOutcastConversations(getSystemCurrentTimeMillis());
	}

	public void restoreOutcastConversation(ConversationID conversationID) {
		checkLogin();
		ConversationFactory.restoreOutcastConversation(conversationID, getSystemCurrentTimeMillis(), true);
	}

	public void restoreOutcastConversations(List<ConversationID> conversationIDs) {
		checkLogin();
		ConversationFactory.restoreOutcastConversations(conversationIDs, getSystemCurrentTimeMillis(), true);
	}

	//special methods for conversation type post

	/**
	 * Semi-Private Star Drop
	 *
	 * @param subscribers        list of people who are allowed to download StarDrop
	 * @param contentDescriptors list of files to drop
	 * @param listener           chunk creation listener
	 * @return a Star Drop conversation
	 */
	public Conversation createStarDrop(List<FederationID> subscribers, List<ContentDescriptor> contentDescriptors, ChunkCreationListener listener) {
		// Calls the twelve-argument factory form with an empty title, no parent or image, the
		// starDrop type, a fresh empty HyperContent and a null star bundle.
		checkLogin();
		return ConversationFactory.createConversation("", null, null, ConversationType.starDrop, null, null, null, new HyperContent(), subscribers, contentDescriptors, listener, null);
	}

	/**
	 * Private Star Drop with a star bundle
	 *
	 * @param subscribers                 list of people who are allowed to download StarDrop
	 * @param starBundleContentDescriptor content descriptor of the star bundle
	 * @param listener                    chunk creation listener
	 * @return
	 */
	public Conversation createStarDrop(List<FederationID> subscribers, ContentDescriptor starBundleContentDescriptor, List<ContentDescriptor> contentDescriptors, ChunkCreationListener listener) {
		// Same as the public star drop except the star bundle descriptor fills the last argument.
		checkLogin();
		return ConversationFactory.createConversation("", null, null, ConversationType.starDrop, null, null, null, new HyperContent(), subscribers, contentDescriptors, listener, starBundleContentDescriptor);
	}

	/**
	 * Creates a post
	 *
	 * @param title                of a post
	 * @param parentConversationID parent community
	 * @param hyperContent         content of post
	 * @param repliesAllowed       true or false replies allowed
	 * @param freezeReplies        freezes replies
	 * @param acceptsPayments      whether or not the post accepts payments
	 * @param listener
	 * @return post
	 */
	public Conversation createPost(String title, ConversationID parentConversationID, HyperContent hyperContent, boolean repliesAllowed, boolean freezeReplies, boolean acceptsPayments, List<ContentDescriptor> contentDescriptors, ChunkCreationListener listener) {
		// Turns the flags into features: replies not allowed adds noRepliesAllowed, and the other
		// two add their feature when true. repliesAllowed false, freezeReplies true,
		// acceptsPayments false gives [noRepliesAllowed, freezeReplies]. Login is checked in the
		// overload it calls.
		List<ConversationFeature> features = new ArrayList<>();
		if (!repliesAllowed) {
			features.add(ConversationFeature.noRepliesAllowed);
		}
		if (acceptsPayments) {
			features.add(ConversationFeature.acceptsPayments);
		}
		if (freezeReplies) {
			features.add(ConversationFeature.freezeReplies);
		}
		return createPost(title, parentConversationID, hyperContent, features, contentDescriptors, listener);
	}

	/**
	 * Creates a post
	 *
	 * @param title                of a post
	 * @param parentConversationID parent community
	 * @param hyperContent         content of post
	 * @param features             list of features that the post can have
	 * @param contentDescriptors   list of content descriptors contained in the post
	 * @param listener             listener for a post
	 * @return post
	 */
	public Conversation createPost(String title, ConversationID parentConversationID, HyperContent hyperContent, List<ConversationFeature> features, List<ContentDescriptor> contentDescriptors, ChunkCreationListener listener) {
		checkLogin();
		// Posts start with an empty subscriber list and no image; the hyper content and features
		// go into the twelve-argument factory call.
		return ConversationFactory.createConversation(title, parentConversationID, null, ConversationType.post, null, null, features, hyperContent, new ArrayList<>(), contentDescriptors, listener, null);
	}

	/**
	 * Modifies the post
	 */
	public boolean modifyPost(ConversationID postID, ConversationID parentConversationID, String title, List<ConversationFeature> featuresToAdd, List<ConversationFeature> featuresToRemove, HyperContent modifiedHyperContent, List<RootChunkID> rootChunksToRemove, List<ContentDescriptor> contentDescriptorsToAdd, ChunkCreationListener listener) {
		checkLogin();
		// The modification is stamped with the adapter clock's current time.
		return ConversationFactory.modifyPost(postID, parentConversationID, title, featuresToAdd, featuresToRemove, modifiedHyperContent, rootChunksToRemove, contentDescriptorsToAdd, listener, getSystemCurrentTimeMillis());
	}

	/**
	 * Modifies the post
	 */
	public boolean modifyPost(ConversationID postID, ConversationID parentConversationID, String title, boolean repliesAllowed, boolean freezeReplies, boolean acceptsPayments, HyperContent modifiedHyperContent, List<RootChunkID> rootChunksToRemove, List<ContentDescriptor> contentDescriptorsToAdd, ChunkCreationListener listener) {
		// Every flag puts its feature in exactly one of the two lists, so all three features end
		// up set to match the flags: repliesAllowed true, freezeReplies false, acceptsPayments
		// true adds [acceptsPayments] and removes [noRepliesAllowed, freezeReplies].
		ArrayList<ConversationFeature> featuresToAdd = new ArrayList<>();
		ArrayList<ConversationFeature> featuresToRemove = new ArrayList<>();
		if (repliesAllowed) {
			featuresToRemove.add(ConversationFeature.noRepliesAllowed);
		} else {
			featuresToAdd.add(ConversationFeature.noRepliesAllowed);
		}
		if (freezeReplies) {
			featuresToAdd.add(ConversationFeature.freezeReplies);
		} else {
			featuresToRemove.add(ConversationFeature.freezeReplies);
		}
		if (acceptsPayments) {
			featuresToAdd.add(ConversationFeature.acceptsPayments);
		} else {
			featuresToRemove.add(ConversationFeature.acceptsPayments);
		}
		return modifyPost(postID, parentConversationID, title, featuresToAdd, featuresToRemove, modifiedHyperContent, rootChunksToRemove, contentDescriptorsToAdd, listener);
	}

	/**
	 * Returns a list of publishers, MCPs only
	 *
	 * @return
	 */
	public List<Publisher> getPublishers() {
		// Login first, then MCP role.
		checkLogin();
		if (iAmAnMCP) {
			return ConversationFactory.getPublishers();
		}
		throw new MiviViaException("You must be an MCP to call this method");
	}

	//*************************************************************
	//* Community Methods
	//*************************************************************

	/**
	 * Create a conversation of type community
	 *
	 * @param title           of the community
	 * @param hyperContent
	 * @param anyoneCanPost
	 * @param acceptsPayments
	 * @return
	 */
	public Conversation createCommunity(String title, HyperContent hyperContent, boolean anyoneCanPost, boolean acceptsPayments) {
		// A community with a null parent is top level; the flags are turned into features by the
		// overload it calls.
		return createCommunity(null, title, hyperContent, anyoneCanPost, acceptsPayments);
	}

	/**
	 * Create a conversation of type community
	 *
	 * @param title        of the community
	 * @param hyperContent content of community
	 * @param features     features of the community
	 * @return community
	 */
	public Conversation createCommunity(String title, HyperContent hyperContent, List<ConversationFeature> features) {
		return createCommunity(null, title, hyperContent, features);
	}


	/**
	 * Create a sub community that has one parent
	 *
	 * @param parentConversationID parent community
	 * @param title                of community
	 * @param hyperContent         of community
	 * @param anyoneCanPost
	 * @param acceptsPayments
	 * @return
	 */
	public Conversation createCommunity(ConversationID parentConversationID, String title, HyperContent hyperContent, boolean anyoneCanPost, boolean acceptsPayments) {
		// anyoneCanPost and acceptsPayments each add their feature when true; false simply omits
		// it.
		List<ConversationFeature> features = new ArrayList<>();
		if (anyoneCanPost) {
			features.add(ConversationFeature.anyoneCanPost);
		}
		if (acceptsPayments) {
			features.add(ConversationFeature.acceptsPayments);
		}
		return createCommunity(parentConversationID, title, hyperContent, features);
	}

	/**
	 * Create a sub community that has one parent
	 *
	 * @param parentConversationID parent community
	 * @param title                of community
	 * @param hyperContent         of community
	 * @param features             of community
	 * @return
	 */
	public Conversation createCommunity(ConversationID parentConversationID, String title, HyperContent hyperContent, List<ConversationFeature> features) {
		checkLogin();
		// Communities get no image and an empty subscriber list.
		return ConversationFactory.createConversation(title, parentConversationID, null, ConversationType.community, null, null, features, hyperContent, new ArrayList<>());
	}

	/**
	 * Modifies the community
	 */
	public boolean modifyCommunity(ConversationID communityID, ConversationID parentConversationID, String title, HyperContent hyperContent, List<ConversationFeature> featuresToAdd, List<ConversationFeature> featuresToRemove) {
		checkLogin();
		return ConversationFactory.modifyCommunity(communityID, parentConversationID, title, hyperContent, featuresToAdd, featuresToRemove);
	}

	/**
	 * Modifies the community
	 */
	public boolean modifyCommunity(ConversationID communityID, ConversationID parentConversationID, String title, HyperContent hyperContent, boolean anyoneCanPost, boolean acceptsPayments) {
		// This overload checks login itself and the list overload checks it again. Each flag puts
		// its feature in exactly one list, so anyoneCanPost false with acceptsPayments true adds
		// [acceptsPayments] and removes [anyoneCanPost].
		checkLogin();
		ArrayList<ConversationFeature> featuresToAdd = new ArrayList<>();
		ArrayList<ConversationFeature> featuresToRemove = new ArrayList<>();
		if (anyoneCanPost) {
			featuresToAdd.add(ConversationFeature.anyoneCanPost);
		} else {
			featuresToRemove.add(ConversationFeature.anyoneCanPost);
		}
		if (acceptsPayments) {
			featuresToAdd.add(ConversationFeature.acceptsPayments);
		} else {
			featuresToRemove.add(ConversationFeature.acceptsPayments);
		}
		return modifyCommunity(communityID, parentConversationID, title, hyperContent, featuresToAdd, featuresToRemove);
	}

	/**
	 * Gets post IDs based on community ID
	 *
	 * @param communityID
	 * @return
	 */
	public Set<ConversationID> getPostIDsByCommunityID(ConversationID communityID) {
		// Post IDs for a community come from the factory's getConversationIDsByCommunity.
		checkLogin();
		return ConversationFactory.getConversationIDsByCommunity(communityID);
	}

	public boolean isPostAllowed(ConversationID communityID) {
		checkLogin();
		return ConversationFactory.isPostAllowed(communityID);
	}

	public boolean isAllowsReplies(ConversationID postID) {
		checkLogin();
		return ConversationFactory.isAllowsReplies(postID);
	}

	/**
	 * moves a post to another community
	 *
	 * @param postID
	 * @param toCommunityID
	 */
	public void movePostToCommunity(ConversationID postID, ConversationID toCommunityID) {
		// Moving posts and sub-communities is done by the conversation factory.
		checkLogin();
		ConversationFactory.movePostToCommunity(postID, toCommunityID);
	}

	/**
	 * moves a sub community to another parent
	 *
	 * @param subCommunityID
	 * @param toParentConversationID
	 */
	public void moveSubCommunityToCommunity(ConversationID subCommunityID, ConversationID toParentConversationID) {
		checkLogin();
		ConversationFactory.moveSubCommunityToCommunity(subCommunityID, toParentConversationID);
	}

	/**
	 * @param signet
	 * @param postID must be non null for post
	 */
	public void requestToJoinPost(Signet signet, ConversationID postID) {
		checkLogin();
		// Wraps the signet in a mutable one-element list and passes the post ID where
		// requestRelationship(List) passes null.
		SalutationManager.getInstance().requestRelationship(new ArrayList<>(Collections.singletonList(signet)), false, false, postID);
	}

	/**
	 * @param signet
	 * @param communityID must be non null for community
	 */
	public void requestToJoinCommunity(Signet signet, ConversationID communityID) {
		checkLogin();
		// Same as requestToJoinPost with the community ID in the last argument.
		SalutationManager.getInstance().requestRelationship(new ArrayList<>(Collections.singletonList(signet)), false, false, communityID);
	}

	/**
	 * join a community
	 *
	 * @param community
	 */
	public void joinCommunity(Conversation community) {
		// Reads the community's ID; login is checked in the overload.
		joinCommunity(community.getConversationID());
	}

	/**
	 * join a community with a given ID
	 *
	 * @param communityID
	 */
	public void joinCommunity(ConversationID communityID) {
		checkLogin();
		ConversationFactory.joinCommunity(communityID);
	}

	/**
	 * Reads the summary's conversationID field; login is checked in the overload.
	 */
	public void joinPost(PostSummary postSummary) {
		joinPost(postSummary.conversationID);
	}

	/**
	 * Allows a user to join a post given a unique Post ID (Conversation ID)
	 *
	 * @param postSummaryID
	 */
	public void joinPost(ConversationID postSummaryID) {
		checkLogin();
		ConversationFactory.joinPost(postSummaryID);
	}

	public List<String> getJoinedPostIDs() {
		checkLogin();
		return ConversationFactory.getJoinedPostIDs();
	}

	/**
	 * Conversation votes are cast with the current time and a true flag.
	 */
	public void castMyVote(ConversationID conversationID, Vote vote) {
		checkLogin();
		ConversationFactory.castMyVote(conversationID, vote, getSystemCurrentTimeMillis(), true);
	}

	public Vote getMyVote(ConversationID conversationID) {
		checkLogin();
		return ConversationFactory.getMyVote(conversationID);
	}

	public List<ConversationFeature> getConversationFeatures(ConversationID conversationID) {
		checkLogin();
		return ConversationFactory.getConversationFeatures(conversationID);
	}

	public void addConversationFeature(ConversationID conversationID, ConversationFeature feature) {
		checkLogin();
		ConversationFactory.addConversationFeature(conversationID, feature);
	}

	public void removeConversationFeature(ConversationID conversationID, ConversationFeature feature) {
		checkLogin();
		ConversationFactory.removeConversationFeature(conversationID, feature);
	}

	/**
	 * Invitations are stamped with the current time.
	 */
	public void inviteSubscribersToConversation(ConversationID conversationID, List<FederationID> subscribers) {
		checkLogin();
		ConversationFactory.inviteSubscribersToConversation(conversationID, subscribers, getSystemCurrentTimeMillis());
	}

	public boolean isSubscriber(ConversationID conversationID, FederationID federationID) {
		checkLogin();
		return ConversationFactory.isSubscriber(conversationID, federationID);
	}

	/**
	 * Deleting subscribers uses the factory's handle method with the current time and true.
	 */
	public void deleteSubscribersFromConversation(ConversationID conversationID, List<FederationID> subscribers) {
		checkLogin();
		ConversationFactory.handleDeleteSubscribersFromConversation(conversationID, subscribers, getSystemCurrentTimeMillis(), true);
	}

	/**
	 * Moderation rights are set and checked per conversation and federation.
	 */
	public void setModerationRights(ConversationID conversationID, FederationID federationID, boolean enableModerator) {
		checkLogin();
		ConversationFactory.setModerationRights(conversationID, federationID, enableModerator);
	}

	public boolean isModerator(ConversationID conversationID, FederationID federationID) {
		checkLogin();
		return ConversationFactory.isModerator(conversationID, federationID);
	}

	public boolean doIHaveModeratorRightsTo(ConversationID conversationID) {
		checkLogin();
		return ConversationFactory.doIHaveModeratorRightsTo(conversationID);
	}

	/**
	 * determines whether or not your federationID has moderator rights to this conversation
	 *
	 * @param conversation
	 * @return
	 */
	public boolean doIHaveModeratorRightsTo(Conversation conversation) {
		checkLogin();
		return ConversationFactory.doIHaveModeratorRightsTo(conversation);
	}

	// ***********************************************************
	// * RTS methods
	// ***********************************************************

	public List<ConversationID> getRTSConversationIDs() {
		checkLogin();
		return ConversationFactory.getRTSConversationIDs();
	}

	public boolean startRTS(ConversationID conversationID) {
		checkLogin();
		return ConversationFactory.startRTS(conversationID);
	}

	public boolean leaveRTS(ConversationID conversationID) {
		checkLogin();
		return ConversationFactory.leaveRTS(conversationID);
	}

	public boolean acceptRTS(ConversationID conversationID) {
		checkLogin();
		return ConversationFactory.acceptRTS(conversationID);
	}

	public boolean rejectRTS(ConversationID conversationID, RTSRejectReason reason) {
		checkLogin();
		return ConversationFactory.rejectRTS(conversationID, reason);
	}

	public boolean parkRTS(ConversationID conversationID) {
		checkLogin();
		return ConversationFactory.parkRTS(conversationID);
	}

	public boolean resumeRTS(ConversationID conversationID) {
		checkLogin();
		return ConversationFactory.resumeRTS(conversationID);
	}

	public List<EndpointID> getParticipants(ConversationID conversationID) {
		checkLogin();
		return ConversationFactory.getParticipants(conversationID);
	}

	public boolean sendRTSData(ConversationID conversationID, byte[] data) {
		checkLogin();
		return ConversationFactory.sendRTSData(conversationID, data);
	}

	/**
	 * sends the first length chars of data as UTF-8
	 *
	 * @param conversationID
	 * @param data
	 * @param length
	 * @return
	 */
	public boolean sendRTSData(ConversationID conversationID, char[] data, int length) {
		// Encodes the first length chars as UTF-8, so "hé" with length 2 becomes 3 bytes; a length
		// past the array end makes the String constructor throw before the login check in the byte
		// overload runs.
		return sendRTSData(conversationID, new String(data, 0, length).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Auxiliary control data is sent separately from ordinary RTS data.
	 */
	public boolean sendRTSAuxiliaryControlData(ConversationID conversationID, byte[] auxiliaryData) {
		checkLogin();
		return ConversationFactory.sendRTSAuxiliaryControlData(conversationID, auxiliaryData);
	}

	public void addMessageToConversation(ConversationID conversationID, Message message) {
		checkLogin();
		// A null parent makes the message a root of the conversation; the add is stamped with the
		// current time.
		ConversationFactory.addMessageToConversation(conversationID, null, message, getSystemCurrentTimeMillis());
	}

	public void addMessageToConversation(ConversationID conversationID, MessageID parentMessageID, Message childMessage) {
		checkLogin();
		ConversationFactory.addMessageToConversation(conversationID, parentMessageID, childMessage, getSystemCurrentTimeMillis());
	}

	public void deleteMessageFromConversation(ConversationID conversationID, MessageID messageID) {
		// Wraps the single ID in an immutable one-element list for the batch delete.
		deleteMessagesFromConversation(conversationID, Collections.singletonList(messageID));
	}

	public void deleteMessagesFromConversation(ConversationID conversationID, List<MessageID> messageIDs) {
		checkLogin();
		ConversationFactory.deleteMessagesFromConversation(conversationID, messageIDs, getSystemCurrentTimeMillis());
	}

	/**
	 * Life cycle and distribution policies, and their defaults, are set per conversation by the
	 * factory.
	 */
	public void setLifeCyclePolicy(ConversationID conversationID, LifeCyclePolicy policy) {
		checkLogin();
		ConversationFactory.setLifeCyclePolicy(conversationID, policy);
	}

	public void setDefaultLifeCyclePolicy(ConversationID conversationID, LifeCyclePolicy policy) {
		checkLogin();
		ConversationFactory.setDefaultLifeCyclePolicy(conversationID, policy);
	}

	/**
	 * @param conversationID
	 * @param lifeCyclePolicy           of conversation
	 * @param defaultLifeCyclePolicy    the default life cycle policy of the conversation
	 * @param distributionPolicy        to set for the conversation
	 * @param defaultDistributionPolicy the default distribution policy of the conversation
	 */
	public void setPolicy(ConversationID conversationID, LifeCyclePolicy lifeCyclePolicy, LifeCyclePolicy defaultLifeCyclePolicy, DistributionPolicy distributionPolicy, DistributionPolicy defaultDistributionPolicy) {
		// Sets all four policies in one factory call.
		checkLogin();
		ConversationFactory.setPolicy(conversationID, lifeCyclePolicy, defaultLifeCyclePolicy, distributionPolicy, defaultDistributionPolicy);
	}

	public LifeCyclePolicy getLifeCyclePolicy(ConversationID conversationID) {
		checkLogin();
		return ConversationFactory.getLifeCyclePolicy(conversationID);
	}

	public boolean isDelegatedLifeCyclePolicy(ConversationID conversationID) {
		checkLogin();
		return ConversationFactory.isDelegatedLifeCyclePolicy(conversationID);
	}

	public void setDistributionPolicy(ConversationID conversationID, DistributionPolicy policy) {
		checkLogin();
		ConversationFactory.setDistributionPolicy(conversationID, policy);
	}

	public DistributionPolicy getDistributionPolicy(ConversationID conversationID) {
		checkLogin();
		return ConversationFactory.getDistributionPolicy(conversationID);
	}

	public boolean isDelegatedDistributionPolicy(ConversationID conversationID) {
		checkLogin();
		return ConversationFactory.isDelegatedDistributionPolicy(conversationID);
	}

	/**
	 * Tracked locally and registered with the conversation factory so purgeListeners can remove
	 * it.
	 */
	public void addConversationChangeListener(ConversationChangeListener listener) {
		checkLogin();
		conversationChangeListeners.addIfAbsent(listener);
		ConversationFactory.addChangeListener(listener);
	}

	public void removeConversationChangeListener(ConversationChangeListener listener) {
		checkLogin();
		conversationChangeListeners.remove(listener);
		ConversationFactory.removeChangeListener(listener);
	}

	/**
	 * Conversation tags are added and deleted with the current time and a true flag; tagTarget is
	 * passed through.
	 */
	public void addTag(Tag tag, ConversationID conversationID, TagTarget tagTarget) {
		checkLogin();
		ConversationFactory.handleAddTag(tag, conversationID, getSystemCurrentTimeMillis(), tagTarget, true);
	}

	public void deleteTag(Tag tag, ConversationID conversationID, TagTarget tagTarget, boolean removeAssociatedObjects) {
		checkLogin();
		ConversationFactory.handleDeleteTag(tag, conversationID, getSystemCurrentTimeMillis(), tagTarget, true, removeAssociatedObjects);
	}

	public boolean isStarTagValid(Tag tag, ConversationID conversationID) {
		checkLogin();
		return ConversationFactory.isStarTagValid(tag, conversationID);
	}

	//**************************************************************************
	//* Vault File System
	//**************************************************************************

	/**
	 * @param scifDirectory directory of the SCIF
	 * @param scifName      name of the SCIF
	 * @param image
	 * @return The conversation created to represent the SCIF
	 */
	public Conversation createSCIF(VaultNode scifDirectory, String scifName, HyperContent image) {
		// Creates a scif conversation from the vault directory and name, with a null title and an
		// empty subscriber list.
		checkLogin();
		return ConversationFactory.createConversation(null, null, image, ConversationType.scif, scifDirectory, scifName, null, null, new ArrayList<>());
	}

	/**
	 * get the vault file system conversation
	 *
	 * @return
	 */
	public Conversation getVaultFileSystem() {
		checkLogin();
		return ConversationFactory.getVaultFileSystem();
	}

	public ConversationID getVaultFileSystemID() {
		checkLogin();
		return ConversationFactory.getVaultFileSystemID();
	}

	/**
	 * Vault node operations are delegated to the conversation factory.
	 */
	public void removeVaultNode(VaultNode vaultNode) {
		checkLogin();
		ConversationFactory.removeVaultNode(vaultNode);
	}

	/**
	 * Removes the vault nodes for a conversation recursively, as the factory defines it.
	 */
	public void removeVaultNodeRecursively(ConversationID conversationID) {
		checkLogin();
		ConversationFactory.removeVaultNodeRecursively(conversationID);
	}

	public void renameVaultNode(VaultNode vaultNode, String toName) {
		checkLogin();
		ConversationFactory.renameVaultNode(vaultNode, toName);
	}

	public void moveVaultNode(VaultNode vaultNode, VaultNode toParent) {
		checkLogin();
		ConversationFactory.moveVaultNode(vaultNode, toParent);
	}

	public VaultNode getRootVaultNode() {
		checkLogin();
		return ConversationFactory.getRootVaultNode();
	}

	public VaultNode getVaultNode(VaultNodeID vaultNodeID) {
		checkLogin();
		return ConversationFactory.getVaultNode(vaultNodeID);
	}

	public VaultNode createVaultNode(String name, ConversationID conversationID) {
		checkLogin();
		return ConversationFactory.createVaultNode(name, conversationID);
	}

	public VaultNode createVaultNode(VaultNode directory, String name, ConversationID conversationID) {
		checkLogin();
		return ConversationFactory.createVaultNode(directory, name, conversationID);
	}

	public void addVaultNode(VaultNode directory, VaultNode vaultNode) {
		checkLogin();
		ConversationFactory.addVaultNode(directory, vaultNode);
	}

	/**
	 * File content, name and export right are read from the message by the message factory.
	 */
	public byte[] getFileContentFromMessage(MessageID messageID) {
		checkLogin();
		return MessageFactory.getFileContentFromMessage(messageID);
	}

	public String getFileNameFromMessage(MessageID messageID) {
		checkLogin();
		return MessageFactory.getFileNameFromMessage(messageID);
	}

	/**
	 * Renames the file within the message
	 *
	 * @param messageID to rename
	 * @param renameTo  new name of file name
	 */
	public void renameFileInMessage(MessageID messageID, String renameTo) {
		checkLogin();
		MessageFactory.renameFileInMessage(messageID, renameTo);
	}

	public boolean isRightToExport(MessageID messageID) {
		checkLogin();
		return MessageFactory.isRightToExport(messageID);
	}

	/**
	 * Registered through the conversation factory's change listener list but not tracked here, so
	 * purgeListeners does not remove it.
	 */
	public void addVaultFileSystemChangeListener(VaultFileSystemChangeListener listener) {
		checkLogin();
		ConversationFactory.addChangeListener(listener);
	}

	public void removeVaultFileSystemChangeListener(VaultFileSystemChangeListener listener) {
		checkLogin();
		ConversationFactory.removeChangeListener(listener);
	}

	//**************************************************************************
	//* Messages
	//**************************************************************************

	public void castMyVote(ConversationID conversationID, MessageID messageID, Vote vote) {
		// Message votes carry the conversation, the current time and a true flag.
		checkLogin();
		MessageFactory.castMyVote(conversationID, messageID, vote, getSystemCurrentTimeMillis(), true);
	}

	public Vote getMessageVote(MessageID messageID) {
		checkLogin();
		return MessageFactory.getMyVote(messageID);
	}

	//*************************************************************************
	//* Message Methods: Factory
	//*************************************************************************

	public Message createMessage(ConversationID conversationID, HyperContent hyperContent) {
		// Defaults to a normal message that tracks views and has no parent.
		return createMessage(conversationID, hyperContent, MessageType.normal, true);
	}

	/**
	 * Create a message for a specific conversation
	 * This method should be used for creating a child message
	 *
	 * @param conversationID  of conversation that will contain the message
	 * @param hyperContent    that you want to place into a message
	 * @param parentMessageID if not null this message becomes a reply to this message
	 * @return
	 */
	public Message createMessage(ConversationID conversationID, HyperContent hyperContent, MessageID parentMessageID) {
		// Same defaults as the two-argument form but replies to the given parent.
		return createMessage(conversationID, hyperContent, MessageType.normal, true, parentMessageID);
	}

	public Message createMessage(ConversationID conversationID, HyperContent hyperContent, MessageType messageType, boolean trackViews) {
		// Passes a null parent, making a top-level message.
		return createMessage(conversationID, hyperContent, messageType, trackViews, null);
	}

	/**
	 * @param conversationID
	 * @param hyperContent
	 * @param messageType
	 * @param trackViews
	 * @param parentMessageID if not null this message becomes a reply to this message
	 * @return
	 */
	public Message createMessage(ConversationID conversationID, HyperContent hyperContent, MessageType messageType, boolean trackViews, MessageID parentMessageID) {
		checkLogin();
		return MessageFactory.createMessage(conversationID, hyperContent, messageType, trackViews, parentMessageID);
	}

	/**
	 * The file name and bytes are handed to the factory, which builds the message.
	 */
	public Message createMessageContainingFile(ConversationID conversationID, String fileName, byte[] data, boolean trackViews) {
		checkLogin();
		return MessageFactory.createMessageContainingFile(conversationID, fileName, data, trackViews);
	}

	//create with chunking listener
	public Message createMessage(ConversationID conversationID, MessageID parentMessageID, HyperContent hyperContent, List<ContentDescriptor> contentDescriptors, ChunkCreationListener listener) {
		checkLogin();
		return MessageFactory.createMessage(conversationID, parentMessageID, hyperContent, contentDescriptors, listener);
	}

	/**
	 * Gets whether or not the conversation references the message via its MessageID
	 *
	 * @param conversationID of the conversation containing the message
	 * @param messageID      of the message
	 * @return
	 */
	public boolean referencesMessage(ConversationID conversationID, MessageID messageID) {
		// Message references and the message tree are read from the conversation factory.
		checkLogin();
		return ConversationFactory.referencesMessage(conversationID, messageID);
	}

	public List<MessageID> getMessagesOwnedBy(ConversationID conversationID, FederationID subscriberID) {
		checkLogin();
		return ConversationFactory.getMessagesOwnedBy(conversationID, subscriberID);
	}

	/**
	 * This will return the total amount of non deleted messages in this conversation
	 *
	 * @param conversationID of the conversation
	 * @return the number of non deleted messages
	 */
	public long getTotalActiveMessages(ConversationID conversationID) {
		checkLogin();
		return ConversationFactory.getTotalActiveMessages(conversationID);
	}

	/**
	 * Gets a list of the roots for a particular conversation.
	 *
	 * @param conversationID of the conversation
	 * @return the list of root MessageIDs of a conversation
	 */
	public List<MessageID> getRootMessageReferences(ConversationID conversationID) {
		checkLogin();
		return ConversationFactory.getRootMessageReferences(conversationID);
	}

	/**
	 * Gets a list of all the MessageIDs in a conversation.
	 *
	 * @param conversationID of the conversation
	 * @return list of all the MessageIDs in a conversation
	 */
	public List<MessageID> getAllMessageReferences(ConversationID conversationID) {
		checkLogin();
		return ConversationFactory.getAllMessageReferences(conversationID);
	}

	/**
	 * Gets the children for a Message given the parent.
	 *
	 * @param conversationID  of the conversation
	 * @param parentMessageID for the parent
	 * @return the list of messageIDs that are children of that given parent message
	 */
	public List<MessageID> getChildrenOf(ConversationID conversationID, MessageID parentMessageID) {
		checkLogin();
		return ConversationFactory.getChildrenOf(conversationID, parentMessageID);
	}

	/**
	 * Gets all the descendants of a parent message.
	 *
	 * @param conversationID  of the conversation
	 * @param parentMessageID for the parent
	 * @return the list of messageIDs that are descendants of that given parent message
	 */
	public List<MessageID> getDescendantsOf(ConversationID conversationID, MessageID parentMessageID) {
		checkLogin();
		return ConversationFactory.getDescendantsOf(conversationID, parentMessageID);
	}

	/**
	 * Gets the MessageID of the parent for a given child message.
	 *
	 * @param conversationID of the conversation
	 * @param childMessageID of the child
	 * @return the parent of the child's MessageID
	 */
	public MessageID getParentOf(ConversationID conversationID, MessageID childMessageID) {
		checkLogin();
		return ConversationFactory.getParentOf(conversationID, childMessageID);
	}

	/**
	 * Gets the total amount of children messages for a given parent messageID
	 *
	 * @param conversationID  of the conversation
	 * @param parentMessageID for the parent
	 * @return the sum of children of a parent message
	 */
	public long getTotalChildrenOf(ConversationID conversationID, MessageID parentMessageID) {
		checkLogin();
		return ConversationFactory.getTotalChildrenOf(conversationID, parentMessageID);
	}

	/**
	 * Determines whether the parent message has children.
	 *
	 * @param conversationID  of the conversation
	 * @param parentMessageID for the parent
	 * @return whether this message has a child message in the conversation
	 */
	public boolean hasChildren(ConversationID conversationID, MessageID parentMessageID) {
		checkLogin();
		return ConversationFactory.hasChildren(conversationID, parentMessageID);
	}

	/**
	 * Gets the message depth (indenting) for a given message.
	 *
	 * @param conversationID of the conversation
	 * @param messageID      of the message
	 * @return the message depth
	 */
	public long getMessageDepth(ConversationID conversationID, MessageID messageID) {
		checkLogin();
		return ConversationFactory.getMessageDepth(conversationID, messageID);
	}

	/**
	 * Gets the root messages for a conversation.
	 *
	 * @param conversationID of the conversation
	 * @return a list of root messages
	 */
	public List<Message> getRootMessages(ConversationID conversationID) {
		checkLogin();
		return ConversationFactory.getRootMessages(conversationID);
	}

	/**
	 * Gets a list of all the active (non soft deleted) messages of a conversation.
	 *
	 * @param conversationID of the conversation
	 * @return a list of all the active messages in a conversation
	 */
	public List<Message> getAllActiveMessages(ConversationID conversationID) {
		checkLogin();
		return ConversationFactory.getAllActiveMessages(conversationID);
	}

	/**
	 * Attaches the given message to the conversation.
	 *
	 * @param conversationID of a conversation
	 * @param message
	 */
	public void attachMessage(ConversationID conversationID, Message message) {
		// Attaches an existing message object to the conversation via the message factory.
		checkLogin();
		MessageFactory.attachMessage(conversationID, message);
	}

	/**
	 * Gets a message from the factory.
	 *
	 * @param messageID of the desired message
	 * @return the message object
	 */
	public Message getMessage(MessageID messageID) {
		checkLogin();
		return MessageFactory.getMessage(messageID);
	}

	/**
	 * Specifying whether to lazy load from a distributed system.
	 *
	 * @param messageID           of the desired message
	 * @param distributedLazyLoad lazyLoad from a distributed system if true
	 * @return the message object
	 */
	public Message getMessage(MessageID messageID, boolean distributedLazyLoad) {
		// The lazy load flag is passed through to the message factory.
		checkLogin();
		return MessageFactory.getMessage(messageID, distributedLazyLoad);
	}

	/**
	 * Get the total number of messages pending a write back within the specified set of MessageIDs.
	 *
	 * @param messageIDs is the set of messageIDs to check
	 * @return the number of the messageIDs pending write back
	 */
	public int getTotalMessagesPendingWriteBack(Set<MessageID> messageIDs) {
		checkLogin();
		return MessageFactory.getTotalMessagesPendingWriteBack(messageIDs);
	}

	/**
	 * Asynchronous call to getMessage with message callback
	 *
	 * @param messageID           of the desired message
	 * @param distributedLazyLoad can attempt to read the message from the distributed system
	 * @param messageProcessor    to process the message afterwards
	 * @return
	 */
	public Future<Message> processMessage(MessageID messageID, boolean distributedLazyLoad, MessageProcessor messageProcessor) {
		// Returns the factory's Future; the processor is invoked as the factory arranges.
		checkLogin();
		return MessageFactory.processMessage(messageID, distributedLazyLoad, messageProcessor);
	}

	public String getPublicName(MessageID messageID) {
		checkLogin();
		return MessageFactory.getPublicName(messageID);
	}

	public long getPublicIcon(MessageID messageID) {
		checkLogin();
		return MessageFactory.getPublicIcon(messageID);
	}

	/**
	 * Deletes or adds ContentDescriptors in order to modify a message
	 */
	public void modifyMessage(ConversationID conversationID, MessageID messageID, HyperContent modifiedHyperContent, List<RootChunkID> rootChunksToRemove, List<ContentDescriptor> contentDescriptorsToAdd, ChunkCreationListener listener) {
		// Changes are stamped with the current time.
		checkLogin();
		MessageFactory.modifyMessage(conversationID, messageID, modifiedHyperContent, rootChunksToRemove, contentDescriptorsToAdd, listener, getSystemCurrentTimeMillis());
	}

	/**
	 * Replacing a body part is also stamped with the current time.
	 */
	public void replaceBodyPart(MessageID messageID, String uri, BodyPart bodyPart) {
		checkLogin();
		MessageFactory.replaceBodyPart(messageID, uri, bodyPart, getSystemCurrentTimeMillis());
	}

	public HyperContent getHyperContent(MessageID messageID) {
		checkLogin();
		return MessageFactory.getHyperContent(messageID);
	}

	public BodyPart getBodyPart(MessageID messageID, BodyPartID bodyPartID) {
		checkLogin();
		return MessageFactory.getBodyPart(messageID, bodyPartID);
	}

	/**
	 * Sets whether or not the message tracks views
	 *
	 * @param messageID of the message in question
	 * @param state     whether or not the message tracks views
	 */
	public void setTrackViews(MessageID messageID, boolean state) {
		// View tracking can be read and changed per message.
		checkLogin();
		MessageFactory.setTrackViews(messageID, state);
	}

	/**
	 * Gets whether or not the messageID tracks views
	 *
	 * @param messageID of the message in question
	 * @return whether or not the message tracks views
	 */
	public boolean isTrackViews(MessageID messageID) {
		checkLogin();
		return MessageFactory.isTrackViews(messageID);
	}

	/**
	 * Adds the local FederationID to the ViewedBy list.
	 *
	 * @param messageID for which you want to be added to viewed by
	 */
	public void addViewedByMe(MessageID messageID) {
		// Adds or removes this federation from the message's viewed-by list.
		checkLogin();
		MessageFactory.addViewedByMe(messageID);
	}

	/**
	 * removes local federationID from viewed by
	 *
	 * @param messageID for which you want to remove yourself from viewed by
	 */
	public void deleteViewedByMe(MessageID messageID) {
		checkLogin();
		MessageFactory.deleteViewedByMe(messageID);
	}

	/**
	 * Gets the viewedBy list for a message.
	 *
	 * @param messageID for which you want to get view statistics.
	 * @return the federation IDs that viewed the message
	 */
	public List<FederationID> getViewedByList(MessageID messageID) {
		checkLogin();
		return MessageFactory.getViewedByList(messageID);
	}

	/**
	 * NOTE: If messageID is specified, then this listener can only be used for one message
	 *
	 * @param listener
	 * @param messageID optional
	 */
	public void addMessageChangeListener(MessageChangeListener listener, MessageID messageID) {
		// Only registrations with a MessageID are tracked, and one listener maps to one ID; a
		// null-ID registration reaches the factory but is not removed by purgeListeners.
		checkLogin();
		if (messageID != null) {
			messageChangeListeners.put(listener, messageID);
		}
		MessageFactory.addChangeListener(listener, messageID);
	}

	public void removeMessageChangeListener(MessageChangeListener listener, MessageID messageID) {
		checkLogin();
		if (messageID != null) {
			// Map.remove with both arguments drops the entry only if the listener is still mapped
			// to this exact ID.
			messageChangeListeners.remove(listener, messageID);
		}
		MessageFactory.removeChangeListener(listener, messageID);
	}

	/**
	 * listens to any transfer changes on any transfer agent
	 *
	 * @param listener
	 */
	public void addTransferChangeListener(TransferChangeListener listener) {
		// Transfer, write-back and media marker listeners are held only by the message factory and
		// are not tracked for purging.
		checkLogin();
		MessageFactory.addTransferChangeListener(listener);
	}

	/**
	 * stops listening to transfer changes
	 *
	 * @param listener
	 */
	public void removeTransferChangeListener(TransferChangeListener listener) {
		checkLogin();
		MessageFactory.removeTransferChangeListener(listener);
	}

	public void addMessageWriteBackListener(MessageWriteBackListener listener) {
		checkLogin();
		MessageFactory.addWriteBackListener(listener);
	}

	public void removeMessageWriteBackListener(MessageWriteBackListener listener) {
		checkLogin();
		MessageFactory.removeWriteBackListener(listener);
	}

	public void addMediaMarkerChangeListener(MediaMarkerChangeListener listener) {
		checkLogin();
		MessageFactory.addMediaMarkerChangeListener(listener);
	}

	/**
	 * stop listening for media marker changes
	 *
	 * @param listener to remove
	 */
	public void removeMediaMarkerChangeListener(MediaMarkerChangeListener listener) {
		checkLogin();
		MessageFactory.removeMediaMarkerChangeListener(listener);
	}

	/**
	 * Gets the path of a transferred file.
	 *
	 * @param rootChunkID of the RootChunk
	 * @return the path of the received file.
	 */
	public String getTransferredFilePath(RootChunkID rootChunkID) {
		// Transferred file information comes from the message factory's journal.
		checkLogin();
		return MessageFactory.getTransferredFilePath(rootChunkID);
	}

	public TransferredFileJournal getTransferredFileJournal() {
		checkLogin();
		return MessageFactory.getTransferredFileJournal();
	}

	public boolean isFileTransferred(RootChunkID rootChunkID) {
		checkLogin();
		return MessageFactory.isFileTransferred(rootChunkID);
	}

	/**
	 * All arguments are passed to the factory unchanged to build the transfer agent.
	 */
	public TransferAgent createTransferAgent(ConversationID conversationID, MessageID rootMessageID, RootChunk rootChunk, TransferTarget transferTarget, String baseDirectory, String fileName, boolean sendTransferUpdates, boolean fromPost) {
		checkLogin();
		return MessageFactory.createTransferAgent(conversationID, rootMessageID, rootChunk, transferTarget, baseDirectory, fileName, sendTransferUpdates, fromPost);
	}

	/**
	 * Get all the transfer agents on this system
	 *
	 * @return an array list of the transfer agents
	 */
	public ArrayList<TransferAgent> getTransferAgents() {
		checkLogin();
		return MessageFactory.getTransferAgents();
	}

	public TransferAgent getTransferAgent(RootChunkID rootChunkID, TransferTarget transferTarget) {
		checkLogin();
		return MessageFactory.getTransferAgent(rootChunkID, transferTarget);
	}

	/**
	 * resumes the transfer agent
	 *
	 * @param transferAgent
	 */
	public void resumeTransferAgent(TransferAgent transferAgent) {
		// Transfer agent state changes and queries are delegated to the message factory.
		checkLogin();
		MessageFactory.resumeTransferAgent(transferAgent);
	}

	/**
	 * suspends the transfer agent
	 *
	 * @param transferAgent
	 */
	public void suspendTransferAgent(TransferAgent transferAgent) {
		checkLogin();
		MessageFactory.suspendTransferAgent(transferAgent);
	}

	/**
	 * queues the transfer agent
	 *
	 * @param transferAgent
	 */
	public void queueTransferAgent(TransferAgent transferAgent) {
		checkLogin();
		MessageFactory.queueTransferAgent(transferAgent);
	}

	public boolean isTransferAgentActive(TransferAgent transferAgent) {
		checkLogin();
		return MessageFactory.isTransferAgentActive(transferAgent);
	}

	public boolean isTransferAgentPending(TransferAgent transferAgent) {
		checkLogin();
		return MessageFactory.isTransferAgentPending(transferAgent);
	}

	/**
	 * Send statuses can be read for all transfers, one root chunk or one conversation.
	 */
	public ArrayList<SendStatus> getAllSendStatuses() {
		checkLogin();
		return MessageFactory.getAllSendStatuses();
	}

	public SendStatus getSendStatus(RootChunkID rootChunkID) {
		checkLogin();
		return MessageFactory.getSendStatus(rootChunkID);
	}

	/**
	 * Get the stuff being sent
	 *
	 * @param conversationID
	 * @return
	 */
	public ArrayList<SendStatus> getSendStatus(ConversationID conversationID) {
		checkLogin();
		return MessageFactory.getSendStatus(conversationID);
	}

	/**
	 * Adds a paste buffer listener for paste buffer callback
	 *
	 * @param listener
	 */
	public void addPasteBufferListener(PasteBufferListener listener) {
		// Tracked locally and registered with the message factory so purgeListeners can remove it.
		checkLogin();
		pasteBufferListeners.addIfAbsent(listener);
		MessageFactory.addPasteBufferListener(listener);
	}

	/**
	 * Removes a listener for the Paste Buffer
	 *
	 * @param listener
	 */
	public void removePasteBufferListener(PasteBufferListener listener) {
		checkLogin();
		pasteBufferListeners.remove(listener);
		MessageFactory.removePasteBufferListener(listener);
	}

	/**
	 * @return whether or not the paste buffer is ready
	 */
	public boolean isPasteBufferReady() {
		checkLogin();
		return MessageFactory.isPasteBufferReady();
	}

	/**
	 * @return the number of entries in the paste buffer
	 */
	public long getPasteBufferCount() {
		// Counts come from the factory's getPastBufferCount.
		checkLogin();
		return MessageFactory.getPastBufferCount();
	}

	/**
	 * Clears the paste buffer
	 */
	public void clearPasteBuffer() {
		checkLogin();
		MessageFactory.clearPasteBuffer();
	}

	/**
	 * Adds messages to the paste buffer for a copy/paste transaction
	 *
	 * @param messages to add to the paste buffer
	 */
	public void addToPasteBuffer(List<MessageID> messages) {
		checkLogin();
		MessageFactory.addToPasteBuffer(messages);
	}

	/**
	 * copies the messages previously added to a paste buffer to the specified conversation
	 *
	 * @param conversationID to paste to
	 * @param copy
	 * @param clear
	 */
	public void copyFromPasteBuffer(ConversationID conversationID, boolean copy, boolean clear) {
		// copy and clear are passed to the factory unchanged.
		checkLogin();
		MessageFactory.copyFromPasteBuffer(conversationID, copy, clear);
	}

	/**
	 * Distribution and life cycle policies can also be set per message.
	 */
	public DistributionPolicy getDistributionPolicy(MessageID messageID) {
		checkLogin();
		return MessageFactory.getDistributionPolicy(messageID);
	}

	public void setDistributionPolicy(MessageID messageID, DistributionPolicy policy) {
		checkLogin();
		MessageFactory.setDistributionPolicy(messageID, policy);
	}

	public LifeCyclePolicy getLifeCyclePolicy(MessageID messageID) {
		checkLogin();
		return MessageFactory.getLifeCyclePolicy(messageID);
	}

	public void setLifeCyclePolicy(MessageID messageID, LifeCyclePolicy policy) {
		checkLogin();
		MessageFactory.setLifeCyclePolicy(messageID, policy);
	}

	/**
	 * Add a messageID to the outcast list
	 *
	 * @param messageID to outcast
	 */
	public void outcastMessage(MessageID messageID) {
		// Outcasting a message passes a true flag to the factory.
		checkLogin();
		MessageFactory.outcastMessage(messageID, true);
	}

	/**
	 * Gets the list of outcast messageIDs.
	 *
	 * @return the list of outcasts
	 */
	public List<MessageID> getOutcastMessageIDs() {
		checkLogin();
		return MessageFactory.getOutcasts();
	}

	/**
	 * Adds a tag to the Message through the MessageFactory
	 *
	 * @param tag       to add to the message
	 * @param messageID of the message
	 */
	public void addTag(Tag tag, MessageID messageID) {
		// Message tags are added and deleted with the current time and a true flag.
		checkLogin();
		MessageFactory.handleAddTag(tag, messageID, getSystemCurrentTimeMillis(), true);
	}

	/**
	 * Removes a tag from the Message through the MessageFactory
	 *
	 * @param tag                     to remove
	 * @param messageID               to remove the tag from
	 * @param removeFromConversations
	 */
	public void deleteTag(Tag tag, MessageID messageID, boolean removeFromConversations) {
		checkLogin();
		MessageFactory.handleDeleteTag(tag, messageID, getSystemCurrentTimeMillis(), true, removeFromConversations);
	}

	public boolean isStarTagValid(Tag tag, MessageID messageID) {
		checkLogin();
		return MessageFactory.isStarTagValid(tag, messageID);
	}

	/**
	 * Sets the content rating of a conversation.
	 *
	 * @param conversationID of the conversation
	 * @param contentRating  of the conversation
	 */
	public void setConversationContentRating(ConversationID conversationID, ContentRating contentRating) {
		// Content ratings are stored and computed by the conversation and message factories.
		checkLogin();
		ConversationFactory.setConversationContentRating(conversationID, contentRating);
	}

	/**
	 * gets the overall content rating of a conversation.
	 *
	 * @param conversationID to get the content rating
	 * @return
	 */
	public ContentRating getOverallConversationContentRating(ConversationID conversationID) {
		checkLogin();
		return ConversationFactory.getOverallConversationContentRating(conversationID);
	}

	/**
	 * Gets the content rating for this conversation.
	 *
	 * @param conversationID to get the content rating
	 * @return
	 */
	public ContentRating getConversationContentRating(ConversationID conversationID) {
		checkLogin();
		return ConversationFactory.getConversationContentRating(conversationID);
	}

	/**
	 * Returns the overall content rating of the message with a given MessageID
	 *
	 * @param messageID
	 * @return
	 */
	public ContentRating getOverallMessageContentRating(MessageID messageID) {
		checkLogin();
		return MessageFactory.getOverallContentRating(messageID);
	}

	/**
	 * Returns the outcast federation IDs as strings
	 *
	 * @return
	 */
	public List<String> getFederationExclusions() {
		checkLogin();
		// Converts each outcast federation ID to a string with toString, in the order
		// getOutcastFederationIDs returns.
		ArrayList<String> result = new ArrayList<>();
		getOutcastFederationIDs().forEach(federationID -> result.add(federationID.toString()));
		return result;
	}

	/**
	 * Same conversion for outcast conversation IDs; the inner getter checks login again.
	 */
	public List<String> getConversationExclusions() {
		checkLogin();
		List<String> result = new ArrayList<>();
		getOutcastConversationIDs().forEach(conversationID -> result.add(conversationID.toString()));
		return result;
	}

	/**
	 * Same conversion for outcast message IDs.
	 */
	public List<String> getMessageExclusions() {
		checkLogin();
		List<String> result = new ArrayList<>();
		getOutcastMessageIDs().forEach(messageID -> result.add(messageID.toString()));
		return result;
	}

	// ***********************************************************
	// * LookupService methods
	// ***********************************************************

	public void addLookupServiceListener(LookupServiceListener listener) {
		// Registers with the lookup service before tracking locally, the reverse of the other add
		// methods; purgeListeners removes it from the service later.
		checkLogin();
		LookupService.addLookupServiceListener(listener);
		lookupServiceListeners.addIfAbsent(listener);
	}

	public void removeLookupServiceListener(LookupServiceListener listener) {
		checkLogin();
		LookupService.removeLookupServiceListener(listener);
		lookupServiceListeners.remove(listener);
	}

	/**
	 * Asynchronous lookup
	 *
	 * @param projection
	 */
	public void lookup(Projection projection) {
		// Asynchronous lookup; results are delivered through the lookup service.
		checkLogin();
		LookupService.lookup(projection);
	}

	/**
	 * Lookup with a reply handler
	 *
	 * @param projection   information to retrieve
	 * @param replyHandler
	 * @param timeToWait
	 * @return
	 */
	public boolean lookup(Projection projection, ReplyHandler replyHandler, long timeToWait) {
		// Returns the lookup service's boolean result and passes the reply handler and wait time
		// on.
		checkLogin();
		return LookupService.lookup(projection, replyHandler, timeToWait);
	}

	// ***********************************************************
	// * Replicator only methods
	// ***********************************************************

	public void addExternalProjectionProcessor(ExternalProjectionProcessorInterface processor) {
		// Login first, then the replicator role; other roles get "wrong endpointType".
		checkLogin();
		if (iAmAReplicator) {
			LookupService.addExternalProjectionProcessor(processor);
			return;
		}
		throw new MiviViaException("Invalid request, wrong endpointType");
	}

	public void removeExternalProjectionProcessor(ExternalProjectionProcessorInterface processor) {
		checkLogin();
		if (iAmAReplicator) {
			LookupService.removeExternalProjectionProcessor(processor);
			return;
		}
		throw new MiviViaException("Invalid request, wrong endpointType");
	}

	/**
	 * @param destinationID
	 * @param lookupResults
	 * @param transactionID if non null the results are sent as a reply to this transaction
	 */
	public void sendLookupReply(EndpointID destinationID, LookupResults lookupResults, TransactionID transactionID) {
		checkLogin();
		// With a transaction ID the results go out as a reply to that transaction; without one
		// they are sent as an ordinary message.
		if (iAmAReplicator) {
			if (transactionID != null) {
				Transporter.getInstance().sendReply(destinationID, Payload.lookupResults(destinationID, lookupResults, transactionID));
			} else {
				Transporter.getInstance().send(destinationID, Payload.lookupResults(destinationID, lookupResults));
			}
			return;
		}
		throw new MiviViaException("Invalid request, wrong endpointType");
	}

	public List<String> getWordSuggestions(String word) {
		// Login first, then the adapter's syntactic agent flag; when disabled this throws instead
		// of returning an empty list.
		checkLogin();
		if (enableSyntacticAgent()) {
			return SyntacticAgent.getInstance().suggestions(word);
		}
		throw new MiviViaException("SyntacticAgent is disabled");
	}

	public List<String> autocomplete(String word) {
		// Same checks as getWordSuggestions, for word completion.
		checkLogin();
		if (enableSyntacticAgent()) {
			return SyntacticAgent.getInstance().autocomplete(word);
		}
		throw new MiviViaException("SyntacticAgent is disabled");
	}
}
