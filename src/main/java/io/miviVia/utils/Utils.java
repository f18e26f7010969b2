/*
 * Gathers static helpers that share some process-wide state. Letters are turned into a code of up
 * to four digit characters through a lookup table, and Java serialization turns objects into bytes
 * and back. Strings are gzip-compressed on a shared ForkJoinPool; a multi-block WS-tagged format
 * is recognized by its header when reading back, and raw bytes are kept when compression does not
 * shrink them. Saving a PayloadVault takes a per-path lock held in a concurrent map, so this
 * process writes to any one path one caller at a time. Counters hand out session IDs and per-UUID
 * local IDs, and the remaining helpers parse locales, detect the operating system once, and map
 * IDs to nested file paths.
 */
package io.miviVia.utils;

import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.json.JSONObject;
import io.miviVia.networking.PayloadVault;
import io.miviVia.utils.gzip.WSZIPInputStream;
import io.miviVia.utils.gzip.WSZIPOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

public class Utils {
	private static final Logger LOG = Logger.getLogger(Utils.class.getSimpleName());

	/**
	 * Gives each UUID a stable number until freeLocalID removes it; numbers come from
	 * LOCAL_ID_COUNTER starting at 1 and are never handed out twice.
	 */
	private static final Map<UUID, Long> LOCAL_IDS = new ConcurrentHashMap<>();
	private static final AtomicLong LOCAL_ID_COUNTER = new AtomicLong();
	private static final AtomicLong SESSION_ID_COUNTER = new AtomicLong(0);

	/**
	 * Indexed by a lowercase letter's offset from 'a'; see toNumber.
	 */
	private static final char[] SOUNDEX_MAP = {
			'0', '1', '2', '3', '0', '1', '2', '0', '0', '2', '2', '4', '5',
			'5', '0', '1', '2', '6', '2', '3', '0', '1', '0', '2', '0', '2' };
	private static final int SOUNDEX_CODE_LENGTH = 4;


	/**
	 * HASH CODING
	 */

	public static String toSoundEx(String string){
		// 'z' is not among the table values, so the first nonzero code is always appended.
		char previousValue = 'z';
		StringBuilder sb = new StringBuilder();

		for(int i=0;i<string.length() && sb.length() < SOUNDEX_CODE_LENGTH;i++){
			char value = toNumber(string.charAt(i));
			// A '0' code is not written but still becomes previousValue, so a repeated code
			// separated by a zero-coded letter is written again; characters outside a to z,
			// uppercase included, map to '0'.
			if(value != '0' && value != previousValue) sb.append(value);
			previousValue = value;
		}

		return sb.toString();
	}

	public static int getCommonPrefixLength(String a, String b){
		// Example: "abcd" and "abxy" give 2, and "ab" and "abc" give 2, the shorter length.
		if(a == null || b == null) return 0;

		int length = Math.min(a.length(), b.length());

		for(int i=0;i < length;i++){
			if(a.charAt(i) != b.charAt(i)){
				return i;
			}
		}
		return length;
	}

	public static byte[] objectToByteArray(Serializable object) throws IOException {
		ByteArrayOutputStream byteOutput = new ByteArrayOutputStream(100000);
		// The stream must be closed, which flushes it, before toByteArray reads the buffer after
		// the try block.
		try (ObjectOutputStream objectOutput = new ObjectOutputStream(byteOutput)) { //Handle IO if needed
			objectOutput.writeObject(object);
		}
		return byteOutput.toByteArray();
	}

	public static <T extends Serializable> T byteArrayToObject(byte[] bytes) throws IOException, ClassNotFoundException {
		try (ByteArrayInputStream ips = new ByteArrayInputStream(bytes)) {
			// The cast is unchecked, so a wrong type only fails where the caller assigns the
			// result.
			return (T) new ObjectInputStream(ips).readObject();
		}
	}

	/**
	 * SYSTEM METHODS
	 */
	public enum OperatingSystem{
		windows,
		linux,
		osx,
		android,
		other
	}
	/**
	 * Filled on the first getOperatingSystem call and reused by every later call.
	 */
	private static OperatingSystem operatingSystem = null;



	public static boolean isLinux(){
		return OperatingSystem.linux == getOperatingSystem();
	}
	public static boolean isOSX(){
		return OperatingSystem.osx == getOperatingSystem();
	}
	public static boolean isAndroid(){
		return OperatingSystem.android == getOperatingSystem();
	}
	private static boolean detectAndroid(){
		try {
			Class.forName("android.app.Activity");
			return true;
		} catch(ClassNotFoundException ignored) {}

		return false;
	}

	public static Locale extractLocalFromString(String s){
		// Example: "en_US" gives language en and country US; more than three parts keep the
		// default locale.
		String[] buffer = s.split("_");
		Locale locale = Locale.getDefault();
		switch (buffer.length){
			case 1:locale = new Locale(buffer[0]);break;
			case 2:locale = new Locale(buffer[0], buffer[1]);break;
			case 3:locale = new Locale(buffer[0], buffer[1], buffer[2]);break;
		}
		return locale;
	}


	public static OperatingSystem getOperatingSystem(){
		if(operatingSystem == null){
			String OS = System.getProperty("os.name").toLowerCase();
			if (OS.contains("win")) {
				operatingSystem = OperatingSystem.windows;
			} else if (OS.contains("nix") || OS.contains("nux") || OS.contains("aix")) {
				// Android reports a Unix-like name, so it is told apart from Linux only by the
				// class check inside this branch.
				if(detectAndroid()){
					operatingSystem = OperatingSystem.android;
				}else {
					operatingSystem = OperatingSystem.linux;
				}
			} else if (OS.contains("mac")) {
				operatingSystem = OperatingSystem.osx;
			} else {
				operatingSystem = OperatingSystem.other;
			}

		}

		return operatingSystem;
	}

	/**
	 * FILE METHODS
	 */
	public static boolean savePayloadVault(Path destination, PayloadVault payloadVault, Logger logger) {
		// The lock only coordinates callers inside this process; after 200 tries spaced 3 ms apart
		// it gives up and writes nothing.
		if (!acquireWriteLockOnPath(destination)) {
			LOG.log(Level.WARNING, "savePayloadVault: reached maximum attempts to save file {0}", destination);
			return false;
		}

		try (FileChannel fileChannel = FileChannel.open(destination, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
			ByteBuffer byteBuffer = ByteBuffer.wrap(payloadVault.toJSON().toString(0).getBytes(StandardCharsets.UTF_8));
			// FileChannel.write may write fewer bytes than remain, so it loops until the buffer is
			// drained.
			while (byteBuffer.hasRemaining()) {
				fileChannel.write(byteBuffer);
			}

			return true;
		} catch (Exception e) {
			LOG.log(Level.WARNING, "savePayloadVault: failed save file {0} : {1}", new Object[]{destination, e});
		} finally {
			// Released in finally so a failed write does not block later saves to the same path.
			releaseWriteLockOnPath(destination);
		}

		return false;
	}


	public static final int MAX_WRITE_LOCK_ATTEMPTS = 200;
	/**
	 * A present key means that path is currently being written.
	 */
	static final ConcurrentMap<Path, Boolean> openPhysicalFiles = new ConcurrentHashMap<>();

	private static void releaseWriteLockOnPath(Path path) {
		openPhysicalFiles.remove(path);
	}

	private static boolean acquireWriteLockOnPath(Path path) {
		int attempts = 0;

		while(attempts++ < MAX_WRITE_LOCK_ATTEMPTS) {
			// putIfAbsent returns null when this call inserted the key, which is the acquire; TRUE
			// means another caller holds it, so this one sleeps and retries.
			if(Boolean.TRUE.equals(openPhysicalFiles.putIfAbsent(path, true))) {
				try { TimeUnit.MILLISECONDS.sleep(3); } catch(Exception e) {}
			}else{
				return true;
			}
		}

		return false;
	}

	/**
	 * GZIP METHODS
	 */
	public static final int MAX_GZIP_THREADS = Math.max(5, Runtime.getRuntime().availableProcessors()/2);
	/**
	 * Example: 8 processors give max(5, 4) = 5 threads and blocks of 200000 bytes; 32 processors
	 * give 16 threads, capped at 10 for this division, so blocks of 100000.
	 */
	public static final int GZIP_BLOCK_SIZE = 1000000/Math.min(10, MAX_GZIP_THREADS);
	private static final ForkJoinPool compressionForkJoinPool = new ForkJoinPool(MAX_GZIP_THREADS);
	/**
	 * Reads the gzip header: bit 4 of the flag byte (FEXTRA), then a subfield with ID 'W','S' and
	 * a little-endian length of 4 at bytes 12 to 15, so the array must hold at least 16 bytes.
	 */
	private static boolean isWSCompressed(byte[] bytes){
		if((bytes[3] & 4) != 4) return false; //Is not extra field
		if(bytes[12] != 'W') return false; //WS header not found
		if(bytes[13] != 'S') return false; //WS header not found
		if(bytes[14] != 4) return false; //Extra length has to be 4
		return bytes[15] == 0;
	}
	/**
	 * Returns the gzip bytes only when they are shorter than expectedSize; otherwise, or after an
	 * IOException, it returns the raw UTF-8 bytes, which decompressString(byte[], int) recognizes
	 * when their length equals the size it is given.
	 */
	public static byte[] compressString(String content, int expectedSize){
		byte[] startBytes = content.getBytes(StandardCharsets.UTF_8);

		ByteArrayOutputStream byteArrayOutputStream = null;
		WSZIPOutputStream gzipOutputStream = null;
		try{
			byteArrayOutputStream = new ByteArrayOutputStream(expectedSize*2);
			gzipOutputStream = new WSZIPOutputStream(byteArrayOutputStream, compressionForkJoinPool, GZIP_BLOCK_SIZE);
			gzipOutputStream.write(startBytes);

			// Closing writes the gzip trailer, so the size check has to come after it; setting the
			// stream to null keeps finally from closing it a second time.
			gzipOutputStream.close();
			byteArrayOutputStream.close();
			gzipOutputStream = null;

			if(byteArrayOutputStream.size() < expectedSize) {
				return byteArrayOutputStream.toByteArray();
			}
		}catch(IOException e){
			LOG.log(Level.WARNING, "Failed to compress string", e);
		}finally{
			try{
				if(gzipOutputStream != null) {
					gzipOutputStream.close();
					byteArrayOutputStream.close();
				}
			}catch(Exception e){
			}
		}

		return startBytes;
	}

	public static String decompressString(byte[] compressedBytes, int size){
		// An equal length marks output that compressString left uncompressed.
		if(compressedBytes.length == size) return new String(compressedBytes);

		// A size of 0 means the length is unknown, so the unbounded reader below is used.
		if(size == 0) return decompressString(compressedBytes);

		// A plain GZIPInputStream is used unless the WS marker is present and the text exceeds one
		// block.
		boolean isRegular = !isWSCompressed(compressedBytes) || size <= GZIP_BLOCK_SIZE;
		Reader reader = null;

		try(ByteArrayInputStream inputStream = new ByteArrayInputStream(compressedBytes)) {
			reader = isRegular ? new InputStreamReader(new GZIPInputStream(inputStream, size), StandardCharsets.UTF_8) : new InputStreamReader(new WSZIPInputStream(inputStream, compressionForkJoinPool), StandardCharsets.UTF_8);

			char[] cbuf = new char[size];
			int position = 0;
			int readBytes = 0;
			// read may return fewer chars than asked, so it loops until size chars are read or the
			// stream ends; text past size chars is never read.
			do{
				readBytes = reader.read(cbuf, position, size-position);
				if(readBytes > 0) position += readBytes;
			}while (readBytes > 0 && position < size);

			return new String(cbuf, 0, position);
		}catch(IOException e){
			LOG.log(Level.WARNING, "Failed to decompress string", e);
		}finally{
			if(reader != null){
				try{
					reader.close();
				}catch(IOException e){
					//Internal error
				}
			}
		}

		// An empty string is the failure result of both decompress methods.
		return "";
	}

	public static String decompressString(byte[] compressedBytes){
		boolean isRegular = !isWSCompressed(compressedBytes);
		Reader reader = null;
		// Copies in GZIP_BLOCK_SIZE-char chunks until the reader reports the end of the stream.
		char[] buffer = new char[GZIP_BLOCK_SIZE];

		try(ByteArrayInputStream inputStream = new ByteArrayInputStream(compressedBytes);
			Writer writer = new StringWriter()) {
			reader = isRegular ? new InputStreamReader(new GZIPInputStream(inputStream), StandardCharsets.UTF_8) : new InputStreamReader(new WSZIPInputStream(inputStream, compressionForkJoinPool), StandardCharsets.UTF_8);

			int n;
			while ((n = reader.read(buffer)) > 0) {
				writer.write(buffer, 0, n);
			}

			return writer.toString();
		}catch(IOException e){
			LOG.log(Level.WARNING, "Failed to decompress string", e);
		}finally{
			if(reader != null){
				try{
					reader.close();
				}catch(IOException e){
					//Internal error
				}
			}
		}

		return "";
	}


	private static char toNumber(char character){
		// Example: 'a' gives index 0; anything below 'a' or above 'z' lands outside 0 to 25 and
		// returns '0'.
		int index = (int) character -97;
		if(index<0 || index> 25){
			return  '0';
		}else {
			return SOUNDEX_MAP[index];
		}
	}

	public static long getSessionID(){
		// The first call returns 0.
		return SESSION_ID_COUNTER.getAndIncrement();
	}
	
	public static long getTotalSessionID(){
		// Returns the next ID to be handed out, which equals how many have been handed out so far.
		return SESSION_ID_COUNTER.get();
	}

	public static String trimGoogleOrderID(String soid){
		// Keeps the part before the first ".."; "A.1..2" gives "A.1", while ".." at the start or
		// nowhere returns the input unchanged.
		int position = soid.indexOf("..");
		if(position > 0) return soid.substring(0,position);
		return soid;
	}


	public static long getLocalID(UUID uuid){
		// computeIfAbsent runs the counter only for a new key, so repeated calls for one UUID
		// return the same number.
		return LOCAL_IDS.computeIfAbsent(uuid, k -> LOCAL_ID_COUNTER.incrementAndGet());
	}

	public static void freeLocalID(UUID uuid){
		if(uuid != null) LOCAL_IDS.remove(uuid);
	}


	public static HashMap<Locale,String> extractMap(JSONObject json){
		HashMap<Locale,String> result = new HashMap<>();

		json.keySet().forEach(key -> {
			// Parsed as in extractLocalFromString, but a bad format is printed and mapped to the
			// default locale; keys giving the same Locale overwrite each other, the last one in
			// keySet order winning.
			String buffer[] = key.split("_");
			Locale locale = Locale.getDefault();
			switch (buffer.length){
				case 1:locale = new Locale(buffer[0]);break;
				case 2:locale = new Locale(buffer[0],buffer[1]);break;
				case 3:locale = new Locale(buffer[0],buffer[1],buffer[2]);break;
				default:System.out.println("Wrong locale format ["+key+"]");break;
			}

			result.put(locale,json.getString(key));
		});

		return result;
	}

	/**
	 * Deletes the children first, then the directory only if it ended up empty; failed deletes are
	 * not reported, and a null listing leaves the directory untouched.
	 */
	public static void deleteDirectory(File file) {
		if (file.isDirectory()){
			File[] files = file.listFiles();
			if(files != null) {
				if (files.length == 0) {
					file.delete();
				} else {
					for (File temp : files) {
						deleteDirectory(temp);
					}

					String[] array = file.list();
					if (array == null || array.length == 0) {
						file.delete();
					}
				}
			}
		}else{
			file.delete();
		}
	}


	public static File toFile(File rootDirectory, EndpointID endpointID, boolean createIfNotExists){
		return toFile(rootDirectory, endpointID.getFileName(), createIfNotExists);
	}

	public static File toFile(File rootDirectory, FederationID federationID, boolean createIfNotExists){
		return toFile(rootDirectory, federationID.getFileName(), createIfNotExists);
	}

	public static File toFile(File rootDirectory, ConversationID conversationID, boolean createIfNotExists){
		return toFile(rootDirectory, conversationID.getFileName(), createIfNotExists);
	}

	public static File toFile(File rootDirectory, String fileName, boolean createIfNotExists){
		File file;

		// Example: "ab-cd" gives root/ab/cd/ab-cd; "abcdefgh12" has no dash, so it is cut into
		// 8-char parts, giving root/abcdefgh/12/abcdefgh12.
		if(fileName.contains("-")) {
			file = new File(rootDirectory, fileName.replace("-", File.separator));
		}else{
			StringJoiner joiner = new StringJoiner(File.separator);
			for(String part:fileName.split("(?<=\\G.{8})")){
				joiner.add(part);
			}
			file = new File(rootDirectory, joiner.toString());
		}

		if(createIfNotExists) {
			// Creates only the parent directories; mkdirs returns false when they already exist,
			// so nothing is logged then.
			if(file.mkdirs()) {
				LOG.log(Level.FINER,"Created directory {0}", file);
			}
		}


		return new File(file, fileName);
	}

	public static List<Path> getFilesFromDirectory(File directory, boolean inParallel){
		try (Stream<Path> walk = Files.walk(directory.toPath())) {
			if(inParallel){
				return walk.parallel().filter(Files::isRegularFile)
						.collect(Collectors.toList());
			}else{
				return walk.filter(Files::isRegularFile)
						.collect(Collectors.toList());
			}
		} catch (UncheckedIOException | IOException e) {
			// Any failure, in either mode, leads to one sequential retry, and if that also fails
			// an empty list is returned.
			try (Stream<Path> walk = Files.walk(directory.toPath())) {
				LOG.log(Level.INFO, "PARALLEL FILE READING FAILURE, trying single threaded");
				return walk.filter(Files::isRegularFile)
						.collect(Collectors.toList());
			}catch (IOException ex){
				LOG.log(Level.SEVERE, "IOException caused this");
				ex.printStackTrace();
			}catch (UncheckedIOException ex){
				LOG.log(Level.SEVERE, "UncheckIOException caused this");
				ex.getCause().printStackTrace();
			}

			return new ArrayList<>();
		}
	}

	public static boolean isDirectoryEmpty(File directory){
		try{
			String[] files = directory.list();
			// list returns null for a plain file or a failed read, and that also counts as empty,
			// so deleteDirectoryIfEmpty then calls delete on that path.
			return files == null || files.length == 0;
		}catch (Exception ex){}
		return false;
	}

	public static boolean deleteDirectoryIfEmpty(File directory){
		if(isDirectoryEmpty(directory)){
			return directory.delete();
		}
		return false;
	}

	public static long getSizeOfDirectory(File directory){
		try {
			// Sums File.length over every walked path, directories included; an IOException gives
			// 0.
			return Files.walk(directory.toPath()).mapToLong(p -> p.toFile().length()).sum();
		} catch (IOException e) {
			LOG.log(Level.WARNING, "Fault while trying to calculate directory size");
		}
		return 0;
	}

}
