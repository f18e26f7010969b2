/*
 * Collects GTS inputs and a write token through chained setters, then posts them in one HTTP
 * request without waiting for the reply. sendAsync builds a body with one line per input, drops
 * any input that throws MissingMandatoryDataException, and returns early if no input is left.
 * Transport errors and non-200 responses are only logged.
 */
package io.miviVia.vortex.sentinel;

import io.miviVia.MissingMandatoryDataException;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends the recorded GTS inputs to the Warp 10 time-series server: POST {baseUrl}/update with the write token in the
 * X-Warp10-Token header and one GTSInput.toInputFormat() line per input.
 */
public final class SentinelGTSClient {
	private static final Logger LOG = Logger.getLogger(SentinelGTSClient.class.getSimpleName());
	/**
	 * One HttpClient per instance, reused by every sendAsync call.
	 */
	private final HttpClient httpClient = HttpClient.newHttpClient();
	private final URI updateURI;
	private String writeToken;
	private Collection<GTSInput> data;

	private SentinelGTSClient(String baseUrl) {
		updateURI = URI.create(baseUrl + "/update");
	}

	/**
	 * Returns the client itself rather than a separate builder; setData must be called before
	 * sendAsync, since sendAsync loops over data.
	 */
	public static SentinelGTSClient builder(String baseUrl) {
		return new SentinelGTSClient(baseUrl);
	}

	public SentinelGTSClient setWriteToken(String writeToken) {
		this.writeToken = writeToken;
		return this;
	}

	public SentinelGTSClient setData(Collection<GTSInput> data) {
		this.data = data;
		return this;
	}

	public void sendAsync() {
		final StringBuilder body = new StringBuilder();
		for (GTSInput input : data) {
			try {
				final String line = input.toInputFormat();
				body.append(line).append('\n');
			} catch (MissingMandatoryDataException e) {
				LOG.log(Level.WARNING, "Skipping GTS input with missing data: {0}", e.getMessage());
			}
		}
		// Skips the request when data was empty or every input was dropped, so an empty body is
		// never posted.
		if (body.length() == 0)
			return;

		try {
			final HttpRequest request = HttpRequest.newBuilder(updateURI)
					.header("X-Warp10-Token", writeToken)
					.header("Content-Type", "text/plain; charset=UTF-8")
					.POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
					.build();
			// The returned future is not kept, so the method returns before the server answers and
			// the caller cannot see the outcome.
			httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString()).whenComplete((response, error) -> {
				if (error != null)
					LOG.log(Level.WARNING, "Fault sending GTS inputs to " + updateURI, error);
				else if (response.statusCode() != 200)
					LOG.log(Level.WARNING, "GTS server refused inputs: {0} {1}", new Object[]{response.statusCode(), response.body()});
			});
		} catch (RuntimeException e) {
			// Catches runtime faults raised while building or dispatching the request, such as a
			// null token rejected as a header value, so they never reach the caller.
			LOG.log(Level.WARNING, "Fault sending GTS inputs to " + updateURI, e);
		}
	}
}
