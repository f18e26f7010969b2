/*
 * Checks that castVote returns the change in the tally caused by the new vote, ignores a vote
 * older than the last change, and survives a JSON round trip.
 */
package io.miviVia.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.miviVia.json.JSONObject;

import org.junit.jupiter.api.Test;

class VoteStateMachineTest {

	@Test
	void changesTheTallyByTheDifferenceOfTheLatestVote() {
		final VoteStateMachine votes = new VoteStateMachine();
		assertNull(votes.castVote(Vote.none, 1));
		assertEquals(1L, votes.castVote(Vote.up, 10));
		assertEquals(0L, votes.castVote(Vote.up, 11));
		// Going from up to down moves the tally by -2. The up at 5 is older than 12 and returns
		// null, while an up at exactly 12 is applied.
		assertEquals(-2L, votes.castVote(Vote.down, 12));
		assertNull(votes.castVote(Vote.up, 5));
		assertEquals(2L, votes.castVote(Vote.up, 12));
		assertEquals(Vote.up, votes.vote);

		final VoteStateMachine read = VoteStateMachine.fromJSON(new JSONObject(votes.toString()));
		assertEquals(Vote.up, read.vote);
		assertEquals(12L, read.lastChanged);
		assertEquals(-1L, new VoteStateMachine().castVote(Vote.down, 1));
	}
}
