/*
 * Names levels of electronic countermeasures for a federation and the level used by default.
 */
package io.miviVia.endpoint;

import java.util.Collection;
import java.util.Collections;

public enum FederationFeature
    {
        lowElectronicCounterMeasures,
        normalElectronicCounterMeasures,
        elevatedElectronicCounterMeasures;

        /**
         * singletonList is immutable, so callers must copy this default before changing it.
         */
        public final static Collection<FederationFeature> defaultFederationFeatures = Collections.singletonList(normalElectronicCounterMeasures);
    }
