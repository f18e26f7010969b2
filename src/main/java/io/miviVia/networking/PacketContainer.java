/*
 * Carries one unit of work between networking stages. It holds either a raw packet string with its
 * source endpoint and session, or a packet with its payload container. The shared SHUTDOWN
 * instance has shutdown set to true and its packet fields null, so it marks the end of the stream.
 */
package io.miviVia.networking;

import io.miviVia.endpoint.EndpointID;

public final class PacketContainer {
  public static final PacketContainer SHUTDOWN = new PacketContainer();
  public Packet packet;
  public PayloadContainer payloadContainer;
  public boolean shutdown = false;
  public String rawPacket;
  public EndpointID sourceID;
  public MiviViaSession miviViaSession;

  private PacketContainer() {
    packet = null;
    payloadContainer = null;
    shutdown = true;
  }
  /**
   * This constructor leaves packet and payloadContainer null, so callers must not expect a parsed
   * packet until a later step fills those public fields.
   */
  public PacketContainer(EndpointID sourceID, MiviViaSession miviViaSession, String rawPacket) {
    this.sourceID = sourceID;
    this.rawPacket = rawPacket;
    this.miviViaSession = miviViaSession;
  }

  public PacketContainer(Packet packet, @SuppressWarnings("SameParameterValue") PayloadContainer payloadContainer) {
    this.packet = packet;
    this.payloadContainer = payloadContainer;
  }

  public Packet getPacket() {
    return packet;
  }

  public PayloadContainer getPayloadContainer() {
    return payloadContainer;
  }

  @Override
  public String toString() {
    return "PacketContainer{" +
      "packet=" + packet +
      ", payloadContainer=" + payloadContainer +
      ", shutdown=" + shutdown +
      '}';
  }
}
