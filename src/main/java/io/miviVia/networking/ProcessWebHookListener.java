package io.miviVia.networking;

import io.miviVia.content.WebHookDescriptor;
import io.miviVia.endpoint.FederationID;

/**
 * Called once per web hook to run. It returns nothing, so any outcome must be reported by the
 * implementation.
 */
public interface ProcessWebHookListener {
  /**
   * @param endpointID the WebHook is being processed for
   * @param webHookDescriptor describes the web API call to process
   */
  void processWebHook(FederationID endpointID, WebHookDescriptor webHookDescriptor);

}
