/*
 * Collects sensor readings from log records, endpoint connections, and message, conversation and
 * transfer events as GTSInput entries, batching them per write token in one shared map. Each event
 * path builds labels on top of getBaseLabels and hands the input to recordGTS, which appends under
 * the WriteBack lock and asks WriteBack to schedule a write back. The write-back task either
 * pushes each token's batch through the GTS client (on MCP or replicator endpoints) or forwards
 * the whole map to a replicator, and then clears it. On the receiving side, handleRecordGTSs fills
 * in missing coordinates from the sender's location before merging into the same map. Sensors are
 * switched on from this endpoint's sensor specs at construction and are re-enabled or disabled
 * when this endpoint's coreSensor target changes.
 */
package io.miviVia.vortex.sentinel;

import io.miviVia.LogListener;
import io.miviVia.MiviVia;
import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.common.GeoLocation;
import io.miviVia.common.WriteBack;
import io.miviVia.content.BodyPart;
import io.miviVia.content.ContentRating;
import io.miviVia.content.HyperContent;
import io.miviVia.content.RootChunk;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationChangeListener;
import io.miviVia.conversation.ConversationFactory;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointChangeListener;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.EndpointType;
import io.miviVia.endpoint.FederationID;
import io.miviVia.json.JSONArray;
import io.miviVia.message.Message;
import io.miviVia.message.MessageChangeListener;
import io.miviVia.message.MessageFactory;
import io.miviVia.message.MessageID;
import io.miviVia.message.TransferChangeListener;
import io.miviVia.message.TransferTarget;
import io.miviVia.networking.ConnectionType;
import io.miviVia.networking.EndpointConnectionChangeListener;
import io.miviVia.networking.Navigator;
import io.miviVia.networking.Payload;
import io.miviVia.networking.Transporter;
import io.miviVia.thing.SensorSpec;
import io.miviVia.utils.ThreadFactoryWithNamePrefix;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Registered as a listener for each event source only when the matching sensor spec is present, so
 * most callbacks check their write token again before recording.
 */
public class SentinelGTSManager implements LogListener, EndpointChangeListener, EndpointConnectionChangeListener,
									 	   MessageChangeListener, TransferChangeListener, ConversationChangeListener {
	
	private static final Logger LOG = Logger.getLogger(SentinelGTSManager.class.getSimpleName());
	
	/**
	 * System property key for the GTS API base URL, read in init only on MCP or replicator
	 * endpoints.
	 */
	public static final String GTS_URL = "gtsURL";
	
	/**
	 * Label values are resolved once at class load and shared by every input built here.
	 */
	private static final String DEVICE_TYPE_STRING = MiviVia.getDeviceType().name();
	
	private static final String SOURCE_APPLICATION_STRING = MiviVia.getApplicationType().name();
	
	/**
	 * One named thread; the sensor-disable tasks submitted here run one at a time, and the same
	 * executor is handed to WriteBack.
	 */
	private final ScheduledExecutorService executorService = 
			Executors.newSingleThreadScheduledExecutor(new ThreadFactoryWithNamePrefix(
									SentinelGTSManager.class.getSimpleName()));
	
	/**
	 * Cleared once by shutdown; recordGTS and handleRecordGTSs drop their input when it is false.
	 */
	private boolean keepRunning = true;

	/**
	 * Fixed from the endpoint type in the constructor; they decide whether a GTS client exists and
	 * whether batches go to GTS directly or to a replicator.
	 */
	private final boolean iAmAnMCP;
	private final boolean iAmAReplicator;
	private final boolean iAmAnMCPOrReplicator;

	/**
	* Number of times we can push back a scheduled write back.
	*/
	private static final long MAX_WRITE_BACK_POSTPONEMENTS = 24;

	/**
	* The delay before a queued writeBack is eligible for execution.
	*/
	private static final long WRITE_BACK_DELAY_TIME = TimeUnit.SECONDS.toSeconds(5);
	
	/**
	 * Null unless this endpoint is an MCP or a replicator; the write-back task sets the token and
	 * data on this one client before each sendAsync.
	 */
	private SentinelGTSClient sentinelGTSClient;
	
	/**
	 * Pending inputs keyed by sensor write token; appends, merges and sensor-token removals happen
	 * under the WriteBack lock, and the write-back task clears it after sending.
	 */
	private final ConcurrentMap<String, List<GTSInput>> writeTokenToGTSInputs
											= new ConcurrentHashMap<String, List<GTSInput>>();
	private final WriteBack writeBack;
	
	//Reduce some instances...
	private final EndpointID myEndpointID = EndpointFactory.getMyEndpointID();
	/**
	 * Cached string form of this endpoint's ID, reused in log and cohort labels.
	 */
	private final String myEndpointIDString = myEndpointID.toString();
	
	//For tracking the core sensors...
	private String logWriteToken;
	private String cohortWriteToken;
	private String contentWriteToken;
	
	/**
	 * Holder idiom: the instance is built on the first getInstance call, and JVM class
	 * initialisation makes that construction happen once.
	 */
	private static class SingletonHelper {
		private static final SentinelGTSManager INSTANCE = new SentinelGTSManager();
	}
	
	public static SentinelGTSManager getInstance() {
		return SingletonHelper.INSTANCE;
	}
	
	/**
	 * The role flags are set before the WriteBack lambda that reads them is created, and init runs
	 * last because it registers listeners that can call recordGTS, which needs writeBack.
	 */
	private SentinelGTSManager() {
		iAmAnMCP = EndpointType.mcp.equals(MiviVia.getEndpointType());
		iAmAReplicator = EndpointType.replicator.equals(MiviVia.getEndpointType());
		iAmAnMCPOrReplicator = (iAmAnMCP || iAmAReplicator);
		writeBack = new WriteBack(executorService, MAX_WRITE_BACK_POSTPONEMENTS, WRITE_BACK_DELAY_TIME,
				TimeUnit.SECONDS, () -> { if (iAmAnMCPOrReplicator) {
											 	writeTokenToGTSInputs.forEach((writeToken, gtsInputs) -> { 
																					sentinelGTSClient.setWriteToken(writeToken);
																					sentinelGTSClient.setData(gtsInputs);
																					sentinelGTSClient.sendAsync(); });
											 	writeTokenToGTSInputs.clear(); }
										 else { 
											// Other endpoint types hand the whole map to a
											// replicator in one payload, then empty it.
											Transporter.getInstance().sendToReplicator(Payload.gtsInputs(writeTokenToGTSInputs));
											writeTokenToGTSInputs.clear(); }});		
		init();
	}
	/**
	 * The capacity is the number of labels the caller will add; two more are reserved for the base
	 * labels, so getBaseLabels(5) starts with room for 7. Each call returns a new mutable map.
	 */
	public Map<String, String> getBaseLabels(int capacity) {
		Map<String, String> result = new HashMap<String, String>(capacity + 2);
		result.put("deviceType", DEVICE_TYPE_STRING);
		result.put("application", SOURCE_APPLICATION_STRING);
		return result;
	}
	
	/**
	 * Synchronized with the flag check, so only the first call shuts down WriteBack and interrupts
	 * the executor; later calls do nothing.
	 */
	public synchronized void shutdown() {
		if (keepRunning) {
			keepRunning = false;
			writeBack.shutdown();
			executorService.shutdownNow(); }
	}
	
	private void init() {
		if (iAmAnMCPOrReplicator) {
			// The system property overrides the built-in default URL.
			String gtsURL = System.getProperty(GTS_URL, "http://10.222.47.185:8080/api/v0");
			sentinelGTSClient = SentinelGTSClient.builder(gtsURL); }
		//See if the sensors are active...
		enableCoreSensors();
		// Listens for endpoint changes so that coreSensor updates on this endpoint can switch
		// sensors on or off.
		EndpointFactory.addEndpointChangeListener(this);
	}
	
	/**
	* Schedules an operation to write back data to Sentinel/GTS.<br>
	* It assumes that the writeBack lock is already acquired and will be released after the
	* schedule call is completed (needed to guarantee atomicity).<br>
	*/
	private void writeBackGTS() {
		writeBack.writeBack();
	}
	
	public void flush() {
		writeBack.flush();
	}
	
	/**
	 * Holding the lock makes the append and the scheduling of a write back one step with respect
	 * to other lock holders.
	 */
	public void recordGTS(String writeToken, GTSInput gtsInput) {
		if (keepRunning) {
			try { writeBack.lock();
				  //If we are called with a null writeToken, it means that a sensor is not configured,
				  //so silently discard the data...
				  if ((writeToken != null) && (gtsInput != null)) {
					  writeTokenToGTSInputs
					  .computeIfAbsent(writeToken, v -> new ArrayList<GTSInput>())
					  .add(gtsInput);
					  //Now consider writing back to avoid memory explosions... ;-)
					  writeBackGTS(); }} finally {
									writeBack.unlock(); }}
		
	}
	
	/**
	 * Receiving side for batches forwarded by other endpoints; input is rejected with a warning
	 * when the source address or the map is null or empty.
	 */
	public void handleRecordGTSs(InetAddress sourceAddress, Map<String, List<GTSInput>> writeTokenToGTSInputs) {
		if (!keepRunning) { return; }
		if (sourceAddress == null) { LOG.log(Level.WARNING, "Can not handleRecordGTS, sourceAddress is null"); return; }
		if (writeTokenToGTSInputs == null) { LOG.log(Level.WARNING, "Can not handleRecordGTS, writeTokenToGTSInputs is null"); return; }
		if (writeTokenToGTSInputs.isEmpty()) { LOG.log(Level.WARNING, "Can not handleRecordGTS from {0}, writeTokenToGTSInputs is empty", sourceAddress); return; }
		//Log some reporting info...
		{ AtomicLong tokens = new AtomicLong();
		  AtomicLong inputs = new AtomicLong();
		  writeTokenToGTSInputs.forEach((token, list) -> {tokens.incrementAndGet(); inputs.addAndGet(list.size());});
		  LOG.log(Level.FINE, "Processing {0} writeTokens with {1} GTSInputs from {2}", 
				  new Object[]{tokens.get(), inputs.get(), sourceAddress}); }
		//If geoLocations are missing for sub measurements, then let's annotate them with the one of the sensor host...
		{ GeoLocation geoLocation = Navigator.getInstance().getGeoLocation(sourceAddress);
		  AtomicBoolean anotatedLocation = new AtomicBoolean(false);
		  if (geoLocation != null) {
			  // Latitude, longitude and elevation are filled in independently, so an input that
			  // only lacks elevation gets just that one, and the received inputs are changed in
			  // place.
			  writeTokenToGTSInputs.forEach((key, list) -> list.forEach(gtsInput -> {
				  if (gtsInput.latitude == null) { gtsInput.latitude = geoLocation.latitude; anotatedLocation.set(true); }
				  if (gtsInput.longitude == null) { anotatedLocation.set(true); gtsInput.longitude = geoLocation.longitude; }
				  if (gtsInput.elevation == null) { anotatedLocation.set(true); gtsInput.elevation = geoLocation.elevation; }})); }
		  if (anotatedLocation.get()) {
			  LOG.log(Level.FINER, "Anotated location information for {0}", sourceAddress); }}

		//Now store them...
		try { writeBack.lock();
			  // The parameter shadows the field, so the received lists are merged into
			  // this.writeTokenToGTSInputs, adding to any list already pending for the same token.
			  writeTokenToGTSInputs.forEach((key, list) -> this.writeTokenToGTSInputs
					.computeIfAbsent(key, v -> new ArrayList<GTSInput>()).addAll(list));
			  writeBackGTS(); } finally {
								writeBack.unlock(); }
	}
	
	
	/**
	 * The value is a JSON array of the bundle's file names, and the file count goes into the
	 * labels; no transfer target is given, so that label is left out.
	 */
	public void starBundleCreated(ConversationID conversationID, RootChunk rootChunk, List<String> fileNames) {
		if (contentWriteToken != null ) {
			JSONArray array = new JSONArray(); fileNames.forEach(fileName -> array.put(fileName));
			GTSInput gtsInput = GTSInput.builder()
			.setTimeStamp(MiviVia.getSystemCurrentTimeMillis(), TimeUnit.MILLISECONDS)
			.setGeoLocation(Navigator.getInstance().getMyGeoLocation())
			.setGTSClassName("io.miviVia.content.starBundle")
			.setLabels(createStarDropContentLabels(conversationID, rootChunk, null, fileNames.size()))
			.setValue(array.toString(0));
			recordGTS(contentWriteToken, gtsInput); }
	}
	
	//LOG Listener
	@Override public void log(long timeStamp, Level logLevel, String source, String message, Throwable thrown) {
		//Only above INFO, and never our own log records...
		if ((logLevel.intValue() <= Level.INFO.intValue()) || (Objects.equals(LOG.getName(), source))) { return; }
		// Room for the five labels added below: logLevel, thrown, sourceEndpointID,
		// sourceFederationID and loggerName.
		Map<String, String> labels = getBaseLabels(5);
		labels.put("logLevel", logLevel.getName());
		if (thrown != null) { labels.put("thrown", thrown.getMessage()); }
		labels.put("sourceEndpointID", myEndpointIDString);
		labels.put("sourceFederationID", EndpointFactory.getMyFederationID().toString());
		labels.put("loggerName", source);
		GTSInput gtsInput = GTSInput.builder()
		.setGTSClassName("io.miviVia.log")
		.setTimeStamp(timeStamp, TimeUnit.MILLISECONDS)
		.setGeoLocation(Navigator.getInstance().getMyGeoLocation())
		.setLabels(labels)
		.setValue(message);
		// When the log sensor is off, logWriteToken is null and recordGTS drops the input.
		recordGTS(logWriteToken, gtsInput);
	}
	
	//COHORTS - For each connection, for each destination
	private Map<String, String> getCohortLabels(Endpoint endpoint) {
		Map<String, String> result = getBaseLabels(4);
		result.put("sourceEndpointID", myEndpointIDString);
		result.put("sourceFederationID", EndpointFactory.getMyFederationID().toString());
		if (endpoint != null) {
			result.put("destinationEndpointID", endpoint.getEndpointID().toString());
			result.put("destinationFederationID", endpoint.getFederationID().toString());
			result.put("destinationApplication", endpoint.getApplicationType().name());
			result.put("destinationDeviceType", endpoint.getDeviceType().name()); }
		return result;
	}
	
	/**
	 * Each spec that is present sets its token and registers the matching listeners; an absent
	 * spec leaves any existing token untouched, and switching off is left to disableCoreSensors.
	 */
	private void enableCoreSensors() {
		//LOG SENSOR
		SensorSpec logSensor = EndpointFactory.getLogSensor();
		if (logSensor != null) {
			LOG.log(Level.INFO, "Enabling log sensor");
			logWriteToken = logSensor.writeToken;
			MiviVia.getInstance().addLogListener(this); }
		//CONTENT SENSOR
		SensorSpec contentSensor = EndpointFactory.getContentSensor();
		if (contentSensor != null) {
			LOG.log(Level.INFO, "Enabling content sensor");
			contentWriteToken = contentSensor.writeToken;
			MessageFactory.addChangeListener(this, null);
			MessageFactory.addTransferChangeListener(this);
			ConversationFactory.addChangeListener(this); }
		//COHORT SENSOR
		SensorSpec cohortSensor = EndpointFactory.getCohortSensor();
		if (cohortSensor != null) {
			LOG.log(Level.INFO, "Enabling corhort sensor");
			cohortWriteToken = cohortSensor.writeToken;
			Transporter.getInstance().addEndpointConnectionChangeListener(this); }
	}
	
	
	/**
	 * Each disable runs as an executor task under the WriteBack lock, so dropping that token's
	 * pending inputs and nulling the token cannot interleave with a recordGTS append. A sensor is
	 * disabled only when the factory reports it inactive and its token is still set.
	 */
	private void disableCoreSensors() {
		//LOG SENSOR
		if (!EndpointFactory.isLogSensor() && (logWriteToken != null)) {
			executorService.submit(() -> { try { writeBack.lock();
										  LOG.log(Level.INFO, "Disabling log sensor");
										  MiviVia.getInstance().removeLogListener(this);
										  writeTokenToGTSInputs.remove(logWriteToken);
										  logWriteToken = null; } finally {
																   writeBack.unlock(); }});}
		//CONTENT SENSOR
		if (!EndpointFactory.isContentSensor() && (contentWriteToken != null)) {
			executorService.submit(() -> { try { writeBack.lock();
										  LOG.log(Level.INFO, "Disabling content sensor");
										  writeTokenToGTSInputs.remove(contentWriteToken);
										  contentWriteToken = null;
										  MessageFactory.removeChangeListener(this, null); 
										  MessageFactory.removeTransferChangeListener(this);
										  ConversationFactory.removeChangeListener(this); } finally {
																						  writeBack.unlock(); }});}
		//COHORT SENSOR
		if (!EndpointFactory.isCohortSensor() && (cohortWriteToken != null)) {
			executorService.submit(() -> { try { writeBack.lock();
										  LOG.log(Level.INFO, "Disabling cohort sensor");
										  writeTokenToGTSInputs.remove(cohortWriteToken);
										  cohortWriteToken = null;
										  Transporter.getInstance().removeEndpointConnectionChangeListener(this); } finally {
																													 writeBack.unlock(); }});}
	}
	
	//Endpoint
	@Override public void endpointChanged(Endpoint endpoint, ChangeType changeType, ChangeTarget changeTarget) {
		//If it is us and the coreSensor has been updated, then reset ...
		if (ChangeTarget.coreSensor.equals(changeTarget) && myEndpointID.equals(endpoint.getEndpointID())) {
			enableCoreSensors(); }
	}
	@Override public void endpointDeleted(Endpoint endpoint, ChangeTarget changeTarget) {
		//If it is us and the coreSensor has been removed, then reset ...
		if (ChangeTarget.coreSensor.equals(changeTarget) && myEndpointID.equals(endpoint.getEndpointID())) {
			disableCoreSensors(); }
	}
	
	/**
	 * The reading's value is the connection state, and its location is that of the counterparty,
	 * not this endpoint.
	 */
	@Override public void endpointConnected(Endpoint endpoint, boolean isConnected, ConnectionType connectionType) {
		//Send a GTS update only if we have a cohort write token...
		if (cohortWriteToken != null) {
			GTSInput gtsInput = GTSInput.builder()
			.setGTSClassName("io.miviVia.cohort")
			.setTimeStamp(MiviVia.getSystemCurrentTimeMillis(), TimeUnit.MILLISECONDS)
			.setGeoLocation(Navigator.getInstance().getGeoLocationOfCounterParty(endpoint))
			.setLabels(getCohortLabels(endpoint))
			.setValue(isConnected);
			recordGTS(cohortWriteToken, gtsInput); }
		if (iAmAReplicator && isConnected && endpoint.isMCP()) {
			Navigator.getInstance().getMyGeoLocation();
		}
	}
	
	@Override public void endpointBacklogChanged(Endpoint endpoint, boolean inSync, double percentComplete, ConnectionType connectionType) {
		//We do not care for this for now...
	}
	
	//MESSAGE
	private Map<String, String> createMessageContentLabels(MessageID messageID, RootChunk rootChunk) {
		// Capacity 5 covers the two tracking labels and the fileName, fileType, fileSize,
		// contentRating, sourceEndpointID and totalChunks labels added by addRootChunkLabels.
		Map<String, String> result = getBaseLabels(5);
		result.put("contentTrackingUUID", messageID.getUuid().toString());
		result.put("sourceFederationID", messageID.getOwner().toString());
		addRootChunkLabels(result, rootChunk);
		return result;
	}
	
	/**
	 * A null transferTarget or a file count of 0 leaves that label out; the conversation paths
	 * pass null and 0, so neither appears there.
	 */
	private Map<String, String> createStarDropContentLabels(ConversationID conversationID, RootChunk rootChunk, TransferTarget transferTarget, long totalFilesTransferred) {
		Map<String, String> result = getBaseLabels(8);
		result.put("contentTrackingUUID", conversationID.getUuid().toString());
		result.put("sourceFederationID", conversationID.getOwner().toString());
		if (transferTarget != null) { result.put("transferTarget", transferTarget.name()); }
		if (totalFilesTransferred != 0) {  result.put("totalFilesTransferred", String.valueOf(totalFilesTransferred)); }
		addRootChunkLabels(result, rootChunk);
		return result;
	}
	
	private void addRootChunkLabels(Map<String, String> labels, RootChunk rootChunk) {
		// starBundle chunks get only fileType, unknown chunks get only fileName, and every other
		// type gets both.
		switch (rootChunk.fileType) {
			case starBundle  : { labels.put("fileType", rootChunk.fileType.name());
							  	 break; }
			case unknown	 : { labels.put("fileName", rootChunk.fileName);
							  	 break; }
			default 		 : { labels.put("fileName", rootChunk.fileName); 
							  	 labels.put("fileType", rootChunk.fileType.name());
							  	 break; }}
		labels.put("fileSize", String.valueOf(rootChunk.fileSize));
		// The contentRating label is omitted when the rating is U.
		if (!ContentRating.U.equals(rootChunk.fileContentRating)) { labels.put("contentRating", rootChunk.fileContentRating.name()); }
		labels.put("sourceEndpointID", rootChunk.originID.toString());
		labels.put("totalChunks", String.valueOf(rootChunk.chunkContainers.size()));
	}
	
	/**
	 * Records one input per root-chunk body part whose root chunk is present; no value is set, so
	 * the labels carry the reading.
	 */
	private void recordMessageSensorReading(Message message, String sensorName) {
		HyperContent hyperContent = message.getHyperContent();
		if (hyperContent != null) {
			MessageID messageID = message.getMessageID();
			List<BodyPart> bodyParts = hyperContent.getBodyPartsByMIMEType(BodyPart.MIME_TYPE_ROOT_CHUNK);
			bodyParts.forEach(bodyPart -> { RootChunk rootChunk = bodyPart.getRootChunk();
											if (rootChunk != null) {
												GTSInput gtsInput = GTSInput.builder().setTimeStamp(MiviVia.getSystemCurrentTimeMillis(), TimeUnit.MILLISECONDS)
												.setGTSClassName(sensorName)
												.setGeoLocation(Navigator.getInstance().getMyGeoLocation())
												.setLabels(createMessageContentLabels(messageID, rootChunk));
												recordGTS(contentWriteToken, gtsInput); }
		}); } 
	}
	
	/**
	 * Only normal messages with a message target count; add maps to created, update to changed,
	 * and other change types record nothing.
	 */
	@Override public void messageChanged(Message message, ChangeType changeType, ChangeTarget changeTarget) {
		if ((contentWriteToken != null)
		&& (ChangeTarget.message.equals(changeTarget))
		&&  message.isNormalMessage()) {
			if (ChangeType.add.equals(changeType)) {
				recordMessageSensorReading(message, "io.miviVia.content.created"); }
			else if (ChangeType.update.equals(changeType)) {
				recordMessageSensorReading(message, "io.miviVia.content.changed"); }}	
	}
	
	/**
	 * A null message on delete records nothing.
	 */
	@Override public void messageDeleted(Message message, MessageID messageID, ChangeTarget changeTarget) {
		if ((contentWriteToken != null)
		&& (ChangeTarget.message.equals(changeTarget))
		&&  (message != null)
		&&  message.isNormalMessage()) {
			recordMessageSensorReading(message, "io.miviVia.content.deleted"); }
	}
		
	//CONTENT - TRANSFER
	@Override public void transferUpdate(ConversationID conversationID, MessageID messageID, RootChunk rootChunk, FederationID federationID,
			  					   		 long totalTransferred, long totalBytesTransferred, long totalFilesTransferred) {
		//Transfer progress is not tracked...
	}
	/**
	 * The class is origin when this endpoint's federation owns the conversation, otherwise
	 * destination.
	 */
	@Override public void transferComplete(ConversationID conversationID, MessageID messageID, RootChunk rootChunk, TransferTarget transferTarget,
			     						   byte[] byteArray, String toFileName, long totalFilesTransferred) {
		if (contentWriteToken != null) {
			GTSInput gtsInput = GTSInput.builder()
			.setTimeStamp(MiviVia.getSystemCurrentTimeMillis(), TimeUnit.MILLISECONDS)
			.setGeoLocation(Navigator.getInstance().getMyGeoLocation())
			.setGTSClassName(conversationID.isOwner(EndpointFactory.getMyFederationID()) ? "io.miviVia.content.origin" : "io.miviVia.content.destination" )
			.setLabels(createStarDropContentLabels(conversationID, rootChunk, transferTarget, totalFilesTransferred));
			recordGTS(contentWriteToken, gtsInput); }
	}
	@Override public void transferAbort(ConversationID conversationID, MessageID messageID, RootChunk rootChunk) {
		//Aborted transfers are not tracked...
	}
	@Override public void transferAbort(ConversationID conversationID, MessageID messageID, RootChunk rootChunk, FederationID federationID) {
		//Aborted transfers are not tracked...
	}
	
	/**
	 * Same as recordMessageSensorReading, but the labels come from the conversation, with no
	 * transfer target and no file count.
	 */
	private void recordConversationSensorReading(Conversation conversation, String sensorName) {
		HyperContent hyperContent = conversation.getHyperContent();
		if (hyperContent != null) {
			ConversationID conversationID = conversation.getConversationID();
			List<BodyPart> bodyParts = hyperContent.getBodyPartsByMIMEType(BodyPart.MIME_TYPE_ROOT_CHUNK);
			bodyParts.forEach(bodyPart -> { RootChunk rootChunk = bodyPart.getRootChunk();
											if (rootChunk != null) {
												GTSInput gtsInput = GTSInput.builder().setTimeStamp(MiviVia.getSystemCurrentTimeMillis(), TimeUnit.MILLISECONDS)
												.setGTSClassName(sensorName)
												.setGeoLocation(Navigator.getInstance().getMyGeoLocation())
												.setLabels(createStarDropContentLabels(conversationID, rootChunk, null, 0));
												recordGTS(contentWriteToken, gtsInput); }
		}); } 
	}
	
	
	//CONVERSATION
	@Override public void conversationChanged(Conversation conversation, ChangeType changeType, ChangeTarget changeTarget, List<MessageID> messageIDs) {
		//Only StarDrops that we own...
		 if ((contentWriteToken != null)
		 &&  conversation.isStarDrop()
		 &&  ChangeType.add.equals(changeType)
		 && (conversation.isOwner(EndpointFactory.getMyFederationID()))) {
			 recordConversationSensorReading(conversation, "io.miviVia.content.created"); }
	}
	
	@Override public void conversationDeleted(Conversation conversation, ChangeTarget changeTarget, List<Message> messages, List<MessageID> messageIDs) {
		//Only StarDrops that we own...
		if ((contentWriteToken != null)
		&&  conversation.isStarDrop()
		&& (conversation.isOwner(EndpointFactory.getMyFederationID()))) {
			recordConversationSensorReading(conversation, "io.miviVia.content.deleted"); }
	}
	
	@Override public void conversationOutcasted(ConversationID conversationID, ChangeTarget changeTarget, List<Message> messages, List<MessageID> messageIDs) {
		//Outcasted conversations are not tracked...
	}
}
