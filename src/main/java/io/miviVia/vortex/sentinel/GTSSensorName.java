package io.miviVia.vortex.sentinel;

import java.util.List;

/**
 * These names use only letters and dots, which URL encoding leaves unchanged, so setGTSClassName
 * stores them as written.
 */
public interface GTSSensorName {
    /**
     * log
     */

    String LOG_SENSOR = "io.miviVia.log";
    /***
     * cohort
     */

    String COHORT_SENSOR = "io.miviVia.cohort";
    /***
     * Content has been created.
     */

    String CONTENT_CREATED_SENSOR = "io.miviVia.content.created";
    /**
     * Content has been changed.
     */

    String CONTENT_CHANGED_SENSOR = "io.miviVia.content.changed";
    /**
     * Content has been deleted.
     */

    String CONTENT_DELETED_SENSOR = "io.miviVia.content.deleted";
    /**
     * Content at its origin.
     */

    String CONTENT_ORIGIN_SENSOR = "io.miviVia.content.origin";
    /**
     * Content at its destination.
     */

    String CONTENT_DESTINATION_SENSOR = "io.miviVia.content.destination";
    /**
     * Content relayed on Layer 5.
     */

    String L5_RELAY_SENSOR = "io.miviVia.content.L5Relay";
    /**
     * Content relayed on Layer 3.
     */

    String L3_RELAY_SENSOR = "io.miviVia.content.L3Relay";
    /**
     * Content handled as a star bundle.
     */
    String STAR_BUNDLE_SENSOR = "io.miviVia.content.starBundle";

    /**
     * The list is immutable and follows declaration order. A new sensor constant must be added
     * here by hand to appear in it.
     */
    List<String> SENSOR_NAMES = List.of(
            LOG_SENSOR,
            COHORT_SENSOR,
            CONTENT_CREATED_SENSOR,
            CONTENT_CHANGED_SENSOR,
            CONTENT_DELETED_SENSOR,
            CONTENT_ORIGIN_SENSOR,
            CONTENT_DESTINATION_SENSOR,
            L5_RELAY_SENSOR,
            L3_RELAY_SENSOR,
            STAR_BUNDLE_SENSOR);
}
