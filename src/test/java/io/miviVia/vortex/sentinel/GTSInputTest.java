/*
 * Checks GTSInput, a builder for one time series point, and the single text line it writes: time,
 * location and elevation, then the class name with labels, then the value. Time stamps are kept in
 * microseconds. Separators of the line are percent-encoded inside names, labels and text values. A
 * point without a class name or without labels is refused. It also checks that a copy drops the
 * value and that inputs grouped by write token survive a payload round trip.
 */
package io.miviVia.vortex.sentinel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.MissingMandatoryDataException;
import io.miviVia.json.JSONObject;
import io.miviVia.networking.Payload;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class GTSInputTest {

	private static GTSInput point(String className) {
		return GTSInput.builder().setGTSClassName(className).addLabel("logLevel", "SEVERE");
	}

	@Test
	void writesTheWarp10InputFormat() {
		// 1500 seconds becomes 1500000000 microseconds, followed by latitude:longitude and the
		// elevation, each behind a slash.
		assertEquals("1500000000/48.5:-4.25/10 io.miviVia.log{logLevel=SEVERE} 42",
				point("io.miviVia.log").setTimeStamp(1500L, TimeUnit.SECONDS).setLatitude(48.5).setLongitude(-4.25).setElevation(10L).setValue(42L).toInputFormat());
		// With no time stamp and no longitude the line starts with two bare slashes, and with no
		// value set the value is written as 0.
		assertEquals("// io.miviVia.log{logLevel=SEVERE} 0", point("io.miviVia.log").setLatitude(48.5).toInputFormat());
		// A second setValue after the first leaves the first value in place.
		assertEquals("// io.miviVia.log{logLevel=SEVERE} 2.5", point("io.miviVia.log").setValue(2.5).setValue("ignored").toInputFormat());
		// True is written as T.
		assertEquals("// io.miviVia.log{logLevel=SEVERE} T", point("io.miviVia.log").setValue(true).toInputFormat());
		// Text values go between single quotes, with the apostrophe and exclamation mark
		// percent-encoded and the space written as a plus.
		assertEquals("// io.miviVia.log{logLevel=SEVERE} 'it%27s+done%21'", point("io.miviVia.log").setValue("it's done!").toInputFormat());
		// the separators of the format are encoded in names, labels and values
		assertEquals("// my+sensor%7B1%7D{a%3Db=c%2Cd} 1",
				GTSInput.builder().setGTSClassName("my sensor{1}").addLabel("a=b", "c,d").setValue(1L).toInputFormat());
		// Leaving out the class name, or the labels, throws MissingMandatoryDataException.
		assertThrows(MissingMandatoryDataException.class, () -> GTSInput.builder().addLabel("k", "v").toInputFormat());
		assertThrows(MissingMandatoryDataException.class, () -> GTSInput.builder().setGTSClassName("io.miviVia.log").toInputFormat());

		final long now = System.currentTimeMillis();
		final GTSInput timed = point("io.miviVia.log").setTimeStamp(now, TimeUnit.MILLISECONDS);
		// A millisecond stamp is kept in microseconds, at or after now in micros and before the
		// next millisecond.
		assertTrue(timed.timeStamp >= TimeUnit.MILLISECONDS.toMicros(now) && timed.timeStamp < TimeUnit.MILLISECONDS.toMicros(now + 1));
	}

	@Test
	void aCopyKeepsTheTimeLocationNameAndLabelsButNotTheValue() {
		final GTSInput original = GTSInput.builder().setGTSClassName("my sensor").addLabel("room", "north wing")
				.setTimeStamp(7L, TimeUnit.SECONDS).setLatitude(1.5).setLongitude(2.5).setElevation(3L).setValue(9L);
		// The copy keeps 7 s as 7000000 µs, along with the location, elevation, name and label,
		// while the value 9 falls back to 0.
		assertEquals("7000000/1.5:2.5/3 my+sensor{room=north+wing} 0", GTSInput.from(original).toInputFormat());
	}

	@Test
	void inputsCrossToTheReplicatorWhole() {
		final GTSInput full = point("io.miviVia.cohort").setTimeStamp(3L, TimeUnit.SECONDS).setLatitude(1.0).setLongitude(-2.75).setElevation(5L).setValue(true);
		final GTSInput text = point("io.miviVia.log").setValue("a line");
		final ConcurrentHashMap<String, List<GTSInput>> inputs = new ConcurrentHashMap<>(Map.of("token", List.of(full, text)));
		final Payload read = Payload.fromJSON(new JSONObject(Payload.gtsInputs(inputs).toString()));
		// Both points must come back equal and in order under the same write token.
		assertEquals(Map.of("token", List.of(full, text)), read.getWriteTokenToGTSInputs());
	}
}
