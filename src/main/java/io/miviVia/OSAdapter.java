package io.miviVia;

import io.miviVia.common.GeoLocation;
import io.miviVia.common.SoftwareDistribution;
import io.miviVia.endpoint.DeviceType;
import io.miviVia.endpoint.EndpointFeature;
import io.miviVia.endpoint.EndpointType;
import io.miviVia.subscription.ApplicationType;

import java.io.File;
import java.util.List;

/**
 * <p>
 *     Abstracts the differences between operating systems. Also allows configuration regarding the
 *     addresses and paths used by the application.
 * </p>
 * <p>
 *     Functions are separated into two categories, functions that must be overridden and functions that provide an opportunity
 *     to change default values used by the application.
 * </p>
 */
public interface OSAdapter {
	/**
	 * Provides the location of the MiviVia application files on the system.
	 *
	 * @return File object representing the location of the MiviVia application files on the system.
	 */
	File getUserHome();

	/**
	 * Returns the EndpointType supported by the application.
	 *
	 * @return The EndpointType supported by the application.
	 */
	EndpointType getEndpointType();

	/**
	 * The user interface is connected to the core through this URL, for example localhost for local connections
	 * or an explicit url, ie “192.168.8.1:42420”.
	 *
	 * @return URL used to connect to the core
	 */
	String getCoreURL();

	/**
	 * Provides a list of EndpointFeatures required by the user interface application. This method must be implemented
	 * even if the list of EndpointFeatures required is empty.
	 *
	 * @return List of EndpointFeatures required by the user interface application.
	 */
	List<EndpointFeature> getEndpointFeatures();

	/**
	 * Provides the current system time. Can be overridden to change the value returned from the system time.
	 *
	 * @return current time since the epoch in milliseconds
	 */
	default long getSystemCurrentTimeMillis() {
		// Override to supply a different or fixed clock, in milliseconds since the epoch.
		return System.currentTimeMillis();
	}

	/**
	 * Called in the event of a mandatory software update. The user interface should notify the user and launch the appropriate
	 * application store.
	 */
	void mandatorySoftwareUpdateRequired();

	/**
	 * Called to exit the application.
	 */
	void exit();

	/**
	 * <p>
	 *     Provides the default device description used in the endpoint responsible to host. Users can reassign this value in endpoint preferences.
	 * </p>
	 * <p>
	 *     Default implementation provided returns "Unknown".
	 * </p>
	 *
	 * @return Provides the default device description used in the endpoint responsible to host.
	 */
	default String getDefaultDeviceDescription() {
		// Used until the user sets a description in the endpoint preferences.
		return "Unknown";
	}

	/**
	 * <p>
	 *     Returns a DeviceType. An appropriate device icon is used in the interface based on this value.
	 * </p>
	 * <p>
	 *     Default implementation provided returns DeviceType.unknown
	 * </p>
	 * 
	 * @return DeviceType of the device running the application
	 */
	default DeviceType getDeviceType() {
		return DeviceType.unknown;
	}

	/**
	 * Default implementation provided returns false.
	 *
	 * @return true if system should provide a free trial of the software
	 */
	default boolean isFreeTrialEnabled() {
		return false;
	}

	/**
	 * Determines which software distribution the software packages should be downloaded from.
	 *
	 * @return SoftwareDistribution being used.
	 */
	default SoftwareDistribution getSoftwareDistribution() {
		return SoftwareDistribution.miviViaDefault;
	}

	/**
	 * If the host machine uses a port other than 42420, it must be provided.
	 *
	 * @return TCP port being used by MiviVia
	 */
	default int getBasePort() {
		// Default port; override when the host runs MiviVia on another one.
		return 42420;

	}

	/**
	 * Default implementation provided returns true.
	 *
	 * @return true if user is required to present a valid subscription in order to view content.
	 */
	default boolean isSubscriptionRequired() {
		return true;
	}

	/**
	 * Checks whether another application running on the host is incompatible with this one.
	 * <p>
	 *     Default implementation provided returns false if the second application has the same ApplicationType
	 *     as this one or is MiviViaCore, and true otherwise.
	 * </p>
	 * 
	 * @param secondApplicationType the ApplicationType being checked.
	 * @return true if the application is considered incompatible.
	 */
	default boolean isIncompatible(ApplicationType secondApplicationType) {
		// An application is never incompatible with its own type, even when both are unknown.
		if (getApplicationType().equals(secondApplicationType)) return false;
		// Any other type, including null, is incompatible unless it is MiviViaCore.
		return !ApplicationType.MiviViaCore.equals(secondApplicationType);
	}

	/**
	 * This method returns the ApplicationType of the User Interface.
	 *
	 * @return ApplicationType of the User Interface using the OSAdapter.
	 */
	default ApplicationType getApplicationType() {
		return ApplicationType.unknown;
	}

	/**
	 * Default implementation provided returns false.
	 *
	 * @return true if the syntactic agent should be activated.
	 */
	default boolean enableSyntacticAgent() {
		return false;
	}

	/**
	 * Provides the geo location, latitude, longitude, and elevation of the node.
	 * <p>
	 *     Default implementation returns NULL values meaning no information has been provided.
	 * </p>
	 *     
	 * @return device current GeoLocation
	 */
	default GeoLocation getGeoLocation() {
		// Shared instance whose latitude, longitude and elevation are all null.
		return GeoLocation.UNKNOWN_GEO_LOCATION;
	}

	/**
	 * Called when email addresses need to be validated again.
	 * <p>
	 *     Default implementation performs zeroization through the SecurityManager.
	 * </p>
	 *
	 * @param oldEmailAddresses the previous email addresses.
	 */
	default void reValidateEmail(List<String> oldEmailAddresses) {
		// Zeroization runs whatever the list holds; the old addresses are not read here.
		io.miviVia.security.SecurityManager.getInstance().doZeroization();
	}

	/**
	 * For backing storage space shortage protection.
	 *
	 * @return free disk space
	 */
	default long getFreeDiskSpace() {
		// Free bytes on the partition holding the user home; File.getFreeSpace returns 0 when the
		// path names no partition.
		return getUserHome().getFreeSpace();
	}

}
