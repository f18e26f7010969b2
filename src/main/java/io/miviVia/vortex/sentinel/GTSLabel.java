/*
 * Declares the label keys as string constants and collects every one of them, each once, in the
 * LABELS list, so callers can use the keys one by one or loop over the full set.
 */
package io.miviVia.vortex.sentinel;

import java.util.List;

/**
 * Fields declared in an interface are implicitly public, static and final, so each key is a shared
 * compile-time constant.
 */
public interface GTSLabel {

    String SOURCE_ENDPOINT_ID = "sourceEndpointID";
    String SOURCE_FEDERATION_ID = "sourceFederationID";
    String DESTINATION_ENDPOINT_ID = "destinationEndpointID";
    String DESTINATION_FEDERATION_ID = "destinationFederationID";
    String REPLICATOR_ENDPOINT_ID = "replicatorEndpointID";
    String NEXT_HOP_ENDPOINT_ID = "nextHopEndpointID";
    String CONTENT_TRACKING_UUID = "contentTrackingUUID";
    String LOG_LEVEL = "logLevel";
    String THROWN = "thrown";
    String LOGGER_NAME = "loggerName";
    String TRANSFER_TARGET = "transferTarget";
    String TOTAL_FILES_TRANSFERRED = "totalFilesTransferred";
    String FILE_NAME = "fileName";
    String FILE_TYPE = "fileType";
    String FILE_SIZE = "fileSize";
    String CONTENT_RATING = "contentRating";
    String TOTAL_CHUNKS = "totalChunks";
    String DEVICE_TYPE = "deviceType";
    /**
     * The stored key text is "application", not a name that follows the constant, so code matching
     * raw label text must use that string.
     */
    String SOURCE_APPLICATION = "application";
    String DESTINATION_APPLICATION = "destinationApplication";
    String DESTINATION_DEVICE_TYPE = "destinationDeviceType";
    /**
     * The list built by List.of cannot be changed, and its order differs from the declarations:
     * TOTAL_FILES_TRANSFERRED comes last.
     */
    List<String> LABELS = List.of(
            SOURCE_ENDPOINT_ID,
            SOURCE_FEDERATION_ID,
            DESTINATION_ENDPOINT_ID,
            DESTINATION_FEDERATION_ID,
            REPLICATOR_ENDPOINT_ID,
            NEXT_HOP_ENDPOINT_ID,
            CONTENT_TRACKING_UUID,
            LOG_LEVEL,
            THROWN,
            LOGGER_NAME,
            TRANSFER_TARGET,
            FILE_NAME,
            FILE_TYPE,
            FILE_SIZE,
            CONTENT_RATING,
            TOTAL_CHUNKS,
            DEVICE_TYPE,
            SOURCE_APPLICATION,
            DESTINATION_APPLICATION,
            DESTINATION_DEVICE_TYPE,
            TOTAL_FILES_TRANSFERRED);

}
