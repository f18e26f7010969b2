package io.miviVia.networking;

/**
 * Handles acknowledgments and negative acknowledgments
 */
public interface ReplyHandler {
  /**
   * ack receives the reply payload. nak carries no detail about the refusal.
   */
  void ack(Payload reply);
  void nak();
}
