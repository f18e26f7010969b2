/*
 * Singleton that builds autocorrect word sets when the syntactic agent is enabled. allWords is a
 * trie of bundled lemmatized words and common names. A per-user usage count is stored in the
 * secure file wordUsage. Each changed message updates the counts, and a word joins userVocabulary
 * when its count reaches 3. After each update a delayed write-back is scheduled, and further
 * changes postpone it, so bursts of messages produce one save. shutdown flushes any pending save
 * before stopping the worker thread.
 */
package io.miviVia.vortex.autoCorrect;

import io.miviVia.MiviVia;
import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.common.Trie;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationFactory;
import io.miviVia.conversation.ConversationID;
import io.miviVia.conversation.ConversationType;
import io.miviVia.fileSystem.SecureFile;
import io.miviVia.fileSystem.SecureFileSystem;
import io.miviVia.json.JSONObject;
import io.miviVia.message.Message;
import io.miviVia.message.MessageChangeListener;
import io.miviVia.message.MessageFactory;
import io.miviVia.message.MessageID;
import io.miviVia.utils.ThreadFactoryWithNamePrefix;

import java.io.BufferedInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Dictionaries implements MessageChangeListener {
	private static final Logger LOG = Logger.getLogger(Dictionaries.class.getSimpleName());
	/**
	 * One worker thread runs both the migration and the write-backs, so they never overlap with
	 * each other.
	 */
	private final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryWithNamePrefix("Dictionaries"));
	private static ScheduledFuture writeBackFuture;
	/**
	 * With a 10 s delay, messages that keep arriving within 10 s of each other push the save back
	 * at most 12 times. The save then lands at most about 130 s after the first change.
	 */
	private static final long MAX_WRITE_BACK_POSTPONEMENTS = 12;
	private static long writeBackPostponedCount = 0;
	private static final long WRITE_BACK_DELAY_TIME = TimeUnit.SECONDS.toMillis(10);
	private static final Object WRITE_BACK_LOCK = new Object();
	private boolean keepRunning = true;

	/**
	 * Lets the vocabulary load only once. A call that returns early because the user is not logged
	 * in leaves the flag false, so a later call can still load it.
	 */
	private final AtomicBoolean userVocabularyLoaded = new AtomicBoolean(false);
	public static final Trie userVocabulary = new Trie();
	public static final Map<String, Integer> userVocabularyToUsageCount = new ConcurrentHashMap<>();

	public static final Map<String, List<String>> lemmatizedWords = new ConcurrentHashMap<>();

	public static final Trie allWords = new Trie();

	/**
	 * If the file is empty, every message of each messaging conversation is replayed through
	 * updateVocabulary on the worker. That replay schedules a write-back, which creates the file.
	 */
	public void loadUserVocabulary() {
		if (!keepRunning) {
			return;
		}

		if (!MiviVia.getInstance().isLoggedIn()) {
			return;
		}

		if (!MiviVia.enableSyntacticAgent()) {
			return;
		}

		if (userVocabularyLoaded.compareAndSet(false, true)) {
			final SecureFile secureFile = SecureFileSystem.getSecureFile("wordUsage");

			if (!secureFile.isEmpty()) {
				final JSONObject map = secureFile.getJSONObject();

				map.keySet().forEach(word -> {
					final int count = map.getInt(word);

					userVocabularyToUsageCount.put(word, count);

					// Count above 2 matches the threshold of 3 that updateVocabulary uses for
					// promotion.
					if (count > 2) {
						userVocabulary.add(word);
					}
				});
			} else {
				executorService.submit(() -> {
					final List<ConversationID> list = ConversationFactory.getAllConversationIDsByType(ConversationType.messaging);
					if (!list.isEmpty()) {
						LOG.log(Level.INFO, "I have no word usage recorded, attempting to migrate information");

						list.forEach(conversationID -> {
							final Conversation conversation = ConversationFactory.getConversation(conversationID);

							if (conversation != null) {
								conversation.getAllMessageReferences().forEach(messageID -> updateVocabulary(MessageFactory.getMessage(messageID, false)));
							}
						});
					}
				});
			}
		}
	}

	private void loadLemmatizedWords() {
		// Each line holds a headword followed by space-separated forms. A line "go went gone" maps
		// go to [went, gone] and adds all three words to allWords.
		try (final Scanner scanner = new Scanner(new BufferedInputStream(MiviVia.getAsset("dictionaries/lemmatized.txt")))) {
			while (scanner.hasNextLine()) {
				final String line = scanner.nextLine();
				final String[] words = line.split(" ");
				allWords.add(words[0]);
				if (words.length > 1) {
					final ArrayList<String> list = new ArrayList<>(Arrays.asList(words).subList(1, words.length));
					lemmatizedWords.put(words[0], list);
					list.forEach(allWords::add);
				}
			}
		}
	}

	/**
	 * Names are whitespace-separated tokens, and each one is added to allWords as read.
	 */
	private void loadCommonNames() {
		try (final Scanner scanner = new Scanner(new BufferedInputStream(MiviVia.getAsset("dictionaries/female-names.txt")))) {
			while (scanner.hasNext()) {
				final String name = scanner.next();
				allWords.add(name);
			}
		}

		try (final Scanner scanner = new Scanner(new BufferedInputStream(MiviVia.getAsset("dictionaries/male-names.txt")))) {
			while (scanner.hasNext()) {
				final String name = scanner.next();
				allWords.add(name);
			}
		}
	}

	private Dictionaries() {
		init();
	}

	/**
	 * Holder idiom: the instance, and with it all dictionary loading, is created on the first
	 * getInstance call.
	 */
	private static class SingletonHelper {
		private static final Dictionaries INSTANCE = new Dictionaries();
	}

	public static Dictionaries getInstance() {
		return SingletonHelper.INSTANCE;
	}

	/**
	 * With the syntactic agent disabled, nothing is loaded and no listener is registered.
	 */
	private void init() {
		final long startTime = System.currentTimeMillis();

		if (MiviVia.enableSyntacticAgent()) {
			loadUserVocabulary();
			MessageFactory.addChangeListener(this, null);
			loadLemmatizedWords();
			loadCommonNames();

			LOG.log(Level.INFO, "Loaded dictionaries in {0} ms", System.currentTimeMillis() - startTime);
		}
	}

	/**
	 * Cancels the pending save and runs it here while keepRunning is still true, because
	 * doWriteBackWordUsage does nothing once it is false.
	 */
	public synchronized void shutdown() {
		if (keepRunning) {
			final ScheduledFuture<?> future = writeBackFuture;
			if (future != null && !future.isDone()) {
				future.cancel(true);
				// Flush the pending write-back while still running, otherwise it is skipped
				doWriteBackWordUsage();
			}
			keepRunning = false;

			executorService.shutdownNow();
		}
	}

	/**
	 * If no save is pending, one is scheduled 10 s ahead. If one is pending and the count is below
	 * 12, the count goes up and the save is moved 10 s later. After 12 postponements the pending
	 * save is left to fire.
	 */
	private void writeBackWordUsage() {
		if (keepRunning) {
			synchronized (WRITE_BACK_LOCK) {
				if (writeBackFuture != null) {
					if (writeBackPostponedCount < MAX_WRITE_BACK_POSTPONEMENTS) {
						writeBackPostponedCount++;
						// cancel(false) does not interrupt a save that is already writing.
						writeBackFuture.cancel(false);
						scheduleWriteBackVersions();
					}
				} else {
					scheduleWriteBackVersions();
				}
			}
		}
	}

	private void scheduleWriteBackVersions() {
		writeBackFuture = executorService.schedule(this::doWriteBackWordUsage, WRITE_BACK_DELAY_TIME, TimeUnit.MILLISECONDS);
	}

	/**
	 * Writes the whole count map each time. Clearing the counter and the future afterwards makes
	 * the next change schedule a fresh save.
	 */
	private void doWriteBackWordUsage() {
		if (keepRunning) {
			synchronized (WRITE_BACK_LOCK) {
				final long startTime = MiviVia.getSystemCurrentTimeMillis();

				final SecureFile secureFile = SecureFileSystem.getSecureFile("wordUsage");

				final JSONObject map = new JSONObject();

				userVocabularyToUsageCount.forEach(map::put);

				secureFile.putJSON(map);
				secureFile.save();

				LOG.log(Level.FINER, "WriteBack versions in {0} ms, postponed {1} times", new Object[]{MiviVia.getSystemCurrentTimeMillis() - startTime, writeBackPostponedCount});

				writeBackPostponedCount = 0;
				writeBackFuture = null;
			}
		}
	}

	@Override
	public void messageChanged(final Message message, final ChangeType changeType, final ChangeTarget changeTarget) {
		updateVocabulary(message);
	}

	/**
	 * Deleting a message does not lower any counts.
	 */
	@Override
	public void messageDeleted(final Message message, final MessageID messageID, final ChangeTarget changeTarget) {

	}

	/**
	 * Text is lowercased and split on whitespace, so punctuation stays attached to words. A word
	 * found in allWords starts at 3 and joins userVocabulary at once. An unknown word starts at 0,
	 * becomes 1, 2 and 3 on its next uses, and is promoted at its fourth occurrence.
	 */
	private void updateVocabulary(final Message message) {
		if (message != null) {
			final String text = message.extractTextFromMessage();
			if (text != null) {
				final Scanner scanner = new Scanner(text.toLowerCase());

				int totalWordsFound = 0;
				int totalNewWords = 0;

				while (scanner.hasNext()) {
					final String word = scanner.next();
					final int initialCount = allWords.contains(word) ? 3 : 0;

					totalWordsFound++;
					if (!userVocabularyToUsageCount.containsKey(word)) {
						userVocabularyToUsageCount.put(word, initialCount);
						if (initialCount == 3) {
							userVocabulary.add(word);
						}
						totalNewWords++;
						LOG.log(Level.INFO, "Adding word [{0}] to user vocabulary", word);
					} else {
						Integer count = userVocabularyToUsageCount.get(word);
						count++;
						userVocabularyToUsageCount.put(word, count);
						// Exactly 3, so the trie add happens only once per word.
						if (count == 3) {
							userVocabulary.add(word);
						}
						LOG.log(Level.INFO, "Usage count for word [{0}] is now {1}", new Object[]{word, count});
					}
				}

				// A save is scheduled only when the text held at least one word.
				if (totalWordsFound > 0) {
					writeBackWordUsage();

					LOG.log(Level.INFO, "Found {0} words in message {1}, {2} of them were new words", new Object[]{totalWordsFound, message.getMessageID(), totalNewWords});
				}
			}
		}
	}
}
