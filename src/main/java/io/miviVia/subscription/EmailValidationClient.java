package io.miviVia.subscription;

import io.miviVia.MiviVia;
import io.miviVia.endpoint.Signet;
import io.miviVia.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An {@link EmailValidationClient} is responsible for performing secure connections
 * to the MiviVia Email Validation Service.
 */
public final class EmailValidationClient {
  private static final Logger LOG = Logger.getLogger(EmailValidationClient.class.getSimpleName());

  /**
   * Sends an email validation request to the MiviVia Core for validation.
   * The request is encrypted using the {@link Signet} provided by the Email Validation Service.
   * The received {@link Signet} is returned if a request is successfully sent, otherwise null is returned.
   *
   * @param validationRequest Request to send to MiviVia Core
   * @return The {@link Signet} of the Email Validation Service, or null on failure
   */
  public Signet sendEmailValidationRequest(ValidationRequest validationRequest) {
    LOG.log(Level.FINER, "Staring Email Validation Request to {0}", MiviVia.getCoreURL());
    // The port is fixed. The socket closes when the try block exits, including after the return.
    try (Socket socket = new Socket(MiviVia.getCoreURL(), 42429)) {
      PrintWriter printWriter = new PrintWriter(socket.getOutputStream());
      BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
      // The order is fixed: the service first sends its signet as one JSON line. Only then is the
      // request encrypted with it and sent back as one line.
      String signetString = bufferedReader.readLine();
      Signet validationSignet = Signet.fromJSON(new JSONObject(signetString));
      String encryptedRequest = validationRequest.toEncrypted(validationSignet);
      printWriter.println(encryptedRequest);
      printWriter.flush();
      return validationSignet;
    } catch (Exception e) {
      LOG.log(Level.WARNING, "Failed to validate email", e);
    }
    return null;
  }
}
