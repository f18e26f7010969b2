/*
 * Checks how a parameter spec is written to and read from JSON, and how it converts and validates
 * its current value. Only fields that were set are written. An empty spec writes no keys and reads
 * back with text units and no minimum, maximum or current value. The current value comes back as a
 * string and is converted on request to long, int, double or boolean, and a pattern, when set,
 * must match the whole input. Distance and sound readings keep fixed-size arrays and drop surplus
 * samples when read.
 */
package io.miviVia.thing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.json.JSONObject;

import org.junit.jupiter.api.Test;

class ParameterSpecTest {

	@Test
	void writesOnlyWhatIsSetAndReadsItBack() {
		final ParameterSpec empty = new ParameterSpec();
		assertTrue(empty.toJSON().keySet().isEmpty());
		final ParameterSpec readEmpty = ParameterSpec.fromJSON(new JSONObject(empty.toJSON().toString(0)));
		// Units default to text when none are read.
		assertEquals(ParameterSpec.Units.text, readEmpty.getUnits());
		assertFalse(readEmpty.isMinimumValue());
		assertFalse(readEmpty.isMaximumValue());
		assertFalse(readEmpty.isCurrentValue());

		final Distance distance = new Distance();
		distance.count = 2;
		distance.distances = new int[] {115, 116, 117, 0, 0, 0, 0, 0};
		distance.amplitudes = new int[] {61, 62, 63, 0, 0, 0, 0, 0};
		final Sound sound = new Sound();
		sound.dB = 40.5;
		sound.octaves[9] = 3.25;
		final ParameterSpec spec = new ParameterSpec().setUnits(ParameterSpec.Units.distanceObject).setMinimum(-5.0).setMaximum(250.0)
				.setPattern("[0-9]+").setCurrentValue(42).setDistance(distance).setSound(sound);
		// The integer current value 42 comes back as the string "42".
		final ParameterSpec read = ParameterSpec.fromJSON(new JSONObject(spec.toJSON().toString(0)));
		assertEquals(ParameterSpec.Units.distanceObject, read.getUnits());
		assertEquals(-5.0, read.getMinimum());
		assertEquals(250.0, read.getMaximum());
		assertEquals("42", read.getCurrentValue());
		assertEquals(40.5, read.getSound().dB);
		assertEquals(3.25, read.getSound().octaves[9]);
		// only the first count samples of a distance are sent
		assertEquals(2, read.getDistance().count);
		// With count 2, the third samples 117 and 63 are not carried, so the read arrays hold
		// zeros from index 2 onward.
		assertArrayEquals(new int[] {115, 116, 0, 0, 0, 0, 0, 0}, read.getDistance().distances);
		assertArrayEquals(new int[] {61, 62, 0, 0, 0, 0, 0, 0}, read.getDistance().amplitudes);
		// The read distance differs from the one written, so both sides set it to null first;
		// setDistance returns the spec itself, so the comparison covers every other field.
		assertEquals(spec.setDistance(null), read.setDistance(null));
	}

	@Test
	void convertsTheCurrentValueAndChecksItAgainstThePattern() {
		final ParameterSpec spec = new ParameterSpec().setCurrentValue("3.9");
		// "3.9" gives 3 as a long and as an int but stays 3.9 as a double.
		assertEquals(3L, spec.getLongValue());
		assertEquals(3, spec.getIntValue());
		assertEquals(3.9, spec.getDoubleValue());
		// A value beyond int range, 7,000,000,000, still reads whole as a long.
		assertEquals(7_000_000_000L, new ParameterSpec().setCurrentValue(7_000_000_000L).getLongValue());
		assertThrows(NumberFormatException.class, () -> new ParameterSpec().setCurrentValue("warm").getIntValue());
		assertThrows(NumberFormatException.class, () -> new ParameterSpec().setCurrentValue("warm").getDoubleValue());
		// Upper-case "TRUE" gives true, while "yes" gives false.
		assertTrue(new ParameterSpec().setCurrentValue("TRUE").getBooleanValue());
		assertFalse(new ParameterSpec().setCurrentValue("yes").getBooleanValue());
		assertFalse(new ParameterSpec().setCurrentValue(false).getBooleanValue());

		// With no pattern, every string matches.
		assertTrue(new ParameterSpec().matches("anything"));
		final ParameterSpec pin = new ParameterSpec().setPattern("[0-9]{4}");
		assertTrue(pin.matches("1234"));
		// The pattern must cover the whole string: five digits fail against [0-9]{4}, and so does
		// a letter in place of a digit.
		assertFalse(pin.matches("12345"));
		assertFalse(pin.matches("12a4"));
	}

	@Test
	void aDistanceKeepsAtMostEightSamples() {
		final Distance none = new Distance();
		assertTrue(none.toJSON().keySet().isEmpty());
		assertEquals(0, Distance.fromJSON(none.toJSON()).count);

		// A count of 12 with ten samples is capped at 8, and the distances keep the first eight
		// values.
		final Distance tooMany = Distance.fromJSON(new JSONObject("{\"c\":12,\"a\":[1,2,3,4,5,6,7,8,9,10],\"b\":[1,1,1,1,1,1,1,1,1,1]}"));
		assertEquals(8, tooMany.count);
		assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6, 7, 8}, tooMany.distances);
		// A negative count reads as 0.
		assertEquals(0, Distance.fromJSON(new JSONObject("{\"c\":-3}")).count);

		// Twelve octave values are cut to the ten slots, so index 9 holds the tenth value, 10.0.
		final Sound sound = Sound.fromJSON(new JSONObject("{\"d\":[1,2,3,4,5,6,7,8,9,10,11,12]}"));
		assertEquals(10, sound.octaves.length);
		assertEquals(10.0, sound.octaves[9]);
		// A new spec has no distance until one is set.
		assertNull(new ParameterSpec().getDistance());
	}
}
