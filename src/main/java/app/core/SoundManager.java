/*
 * Plays bundled audio through a table of media players, one slot per track plus a last slot at
 * Config.midIndex used for main tunes. A track name is turned into a resource path, optionally
 * redirected to a numbered variant picked by index or at random, then opened by probing several
 * audio extensions and realized into players, with the path that worked stored in loadedNames.
 * Playback runs through switchTo, either at once or, when deferredStart is set, from a
 * low-priority worker thread that takes pendingIndex on each pass. All state is static and shared
 * between callers and that worker, and most entry points call initialize lazily before touching
 * the arrays. Device vibration is also throttled here.
 */
package app.core;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Implements Runnable so that the single instance can serve as the body of the worker thread.
 */
public class SoundManager implements Runnable {

	/**
	 * When true, stopPlayer closes a player after stopping it, so ensureRealized must reload that
	 * slot before it can play again.
	 */
	static boolean closeOnStop = true;
	static boolean keepCurrent = false;
	/**
	 * When true, switchTo refuses a request for a lower slot than the one playing, unless the
	 * playing slot is listed in excludedIndices.
	 */
	static boolean allowDowngrade = true;
	/**
	 * When true, slots are only realized, not prefetched, on load, and the previous slot is
	 * deallocated on a switch.
	 */
	static boolean deallocateOnSwitch = false;
	static boolean resetFlag = true;
	static boolean releaseIdle = false;
	static boolean deferredStart = true;
	/**
	 * Slot that the worker switches to, without starting it, once nothing is playing.
	 */
	static int requestedIndex = -1;
	static int volumeLevel = 80;
	static int loopOverrideIndex = -1;
	static int mainLoopCount = 3;
	static int gotoLoopCount = 100;
	static int onceLoopCount = 1;
	static int[] excludedIndices = null;
	static String[] customPaths = null;
	/**
	 * Random variant numbers fall in 0 to randomRange-1, since the remainder is made positive
	 * before use.
	 */
	static int randomRange = 8;
	/**
	 * Inserted between a path's base and a variant number: with "v", "/5.mp3" gives candidates
	 * "/5v0", "/5v1" and so on.
	 */
	static String countSuffix = "v";
	static boolean useCounts = true;
	static Random random = new Random();
	static int retryLimit = 6;
	static Config host;
	static Player[] players;
	static boolean threadActive = false;
	static boolean keepRunning = true;
	static boolean initialized = false;
	static boolean wavSupported = false;
	/**
	 * Cached variant count per slot, where -1 means not yet counted.
	 */
	static int[] fileCounts;
	static String basePath = "/mm";
	/**
	 * Cached number of consecutive main tunes under basePath, where -1 means not yet counted.
	 */
	static int midCount = -1;
	static int onceIndex = -1;
	static int lastPlayedIndex = -1;
	/**
	 * Prepended to the paths of non-main slots; switchTo reloads those slots when it differs from
	 * lastBasePrefix.
	 */
	static String basePrefix = "";
	static String lastBasePrefix = "";
	static String[] loadedNames;
	/**
	 * Slot handed from playAt to the worker, read and written under the class lock.
	 */
	static int pendingIndex = -1;
	static int currentIndex = -1;
	static String currentName;
	static long nextVibrateTime = 0;
	static Thread worker;
	static SoundManager instance;
	// Default extension packed four characters per int, appended by normalizePath
	static int[] suffixWords = {
		778922340
	};

	/**
	 * With resetFlag set, Config.midIndex is forced to 0, so the arrays sized midIndex+1 hold a
	 * single slot.
	 */
	public SoundManager() {
		if (resetFlag) {
			Config.midIndex = 0;
		}
	}

	public SoundManager(Config parent) {
		host = parent;
		if (resetFlag) {
			Config.midIndex = 0;
		}
	}

	/**
	 * Loads a variant of name into the main slot and starts it. The requested number wraps modulo
	 * the count from findNextIndex: 7 with three variants goes 7, 4, 1, so "/name" becomes
	 * "/namev1" plus the default extension. Returns the loaded path, or null when the resolved
	 * resource is missing or empty, in which case playback has still been stopped.
	 */
	static final String playIndexed(String name, int requestedIndex) {
		String resolved;
		int count;

		if (players == null)
			initialize();

		resolved = normalizePath(name);
		stopAll();

		if (useCounts) {
			count = findNextIndex(stripExtension(resolved) + countSuffix, -1);
			if (count > 0) {
				while (requestedIndex >= count)
					requestedIndex -= count;
				resolved = stripExtension(resolved) + countSuffix + requestedIndex;
				resolved = normalizePath(resolved);
			}
		}

		if (resourceSize(resolved) > 0) {
			byte slot = Config.midIndex;

			releasePlayer(slot);
			loadSound(resolved, slot);

			lastPlayedIndex = slot;
			// onceIndex makes switchTo use onceLoopCount for this start; it takes precedence over
			// the gotoLoopCount that lastPlayedIndex would select.
			onceIndex = slot;
			startIndex(slot);

			return loadedNames[slot];
		}

		return null;
	}

	static final String playRandom(String name) {
		return playIndexed(name, Math.abs(random.nextInt() % randomRange));
	}

	/**
	 * Null-tolerant comparison in which two nulls count as equal and one null as different.
	 */
	public static boolean strEquals(String a, String b) {
		if (a == null || b == null) {
			if (a != b)
				return false;
			return true;
		}
		if (a.length() != b.length())
			return false;
		for (int index = 0; index < a.length(); index++)
			if (a.charAt(index) != b.charAt(index))
				return false;
		return true;
	}

	/**
	 * Clearing fileCounts forces the variant counts to be recomputed for the new paths before the
	 * changed slots are reloaded.
	 */
	public static void setTrackNames(String[] paths) {
		customPaths = paths;
		fileCounts = null;
		reloadChanged();
	}

	/**
	 * Resolves path and tries to open it as .mp3, .wav and then .amr by replacing the last four
	 * characters, so "/3.wav" first becomes "/3.mp3". Each probe is guarded, so a short path or a
	 * missing resource just leaves stream null. The loop that follows falls back to .mid and
	 * builds a player with the MIME type matching the extension that was found.
	 */
	public static void loadSound(String path, int index) {
		if (basePrefix != null && index != Config.midIndex)
			path = basePrefix + path;

		String resolved = normalizePath(path);
		players[index] = null;

		boolean keepTrying = false;
		Player player;
		String mime;
		InputStream stream = null;

		try {
			resolved = resolved.substring(0, resolved.length() - 4) + ".mp3";
		} catch (Exception e) {
		}

		try {
		try {
			if (resourceSize(resolved) > 0)
				stream = instance.getClass().getResourceAsStream(resolved);
		} catch (Exception e) {
		}

		try {
			if (stream == null && !resolved.endsWith(".mp3")) {
				resolved = resolved.substring(0, resolved.length() - 4) + ".mp3";
				if (resourceSize(resolved) > 0)
					stream = instance.getClass().getResourceAsStream(resolved);
			}
		} catch (Exception e) {
		}
		try {
			if (stream == null && !resolved.endsWith(".wav")) {
				resolved = resolved.substring(0, resolved.length() - 4) + ".wav";
				if (resourceSize(resolved) > 0)
					stream = instance.getClass().getResourceAsStream(resolved);
			}
		} catch (Exception e) {
		}
		try {
			if (stream == null && !resolved.endsWith(".amr")) {
				resolved = resolved.substring(0, resolved.length() - 4) + ".amr";
				if (resourceSize(resolved) > 0)
					stream = instance.getClass().getResourceAsStream(resolved);
			}
		} catch (Exception e) {
		}
		}
		catch (OutOfMemoryError e)
		{
		}
		int tries = 0;

		boolean retry;
			// Retry creating the player; falling back to the .mid variant ends the retries
			do {
			retry = false;
			keepTrying = true;
			try
			{
			try
			{
				// Without a stream the path switches to .mid and keepTrying is cleared, which
				// makes that attempt the last one.
				if (stream == null) {
					if (!resolved.endsWith(".mid")) {
						keepTrying = false;
						resolved = resolved.substring(0, resolved.length() - 4) + ".mid";
						if (resourceSize(resolved) > 0)
							stream = instance.getClass().getResourceAsStream(resolved);
					}
				}

			}
			catch (Exception e2) {
			}
			try
			{
			mime = "audio/midi";
			if (resolved.endsWith(".amr"))
				mime = "audio/amr";
			// Uses "audio/x-wav" only when checkWavSupport found it in the platform's supported
			// types.
			if (resolved.endsWith(".wav")) {
				if (wavSupported)
					mime = "audio/x-wav";
				else
					mime = "audio/wav";
			}
			if (resolved.endsWith(".mp3"))
				mime = "audio/mpeg";
			player = Manager.createPlayer(stream, mime);
			if (players[index] != null)
				releasePlayer(index);
			players[index] = player;
			loadedNames[index] = resolved;
			players[index].realize();
			// Prefetching here lets a later start begin without loading delay; it is skipped when
			// deallocateOnSwitch keeps resources low.
			if (!deallocateOnSwitch)
				players[index].prefetch();
			keepTrying = false;
			}
			catch (Exception exc)
			{
			// On a failed create the stream is closed and nulled, so the next pass reopens it
			// through the .mid fallback.
			try {
				stream.close();
			} catch (Exception e3) {
			}
			stream = null;
			}
			}
			catch (OutOfMemoryError e1)
			{
				
			}

			++tries;
			// A retry happens only while keepTrying is still true. That leaves at most four
			// attempts, since tries counts 1 to 4.
			if ((keepTrying) && (tries <= 3))
			retry = true;
			}

			while (retry);

	}
/**
 * Loads slot index unless it already holds a player that is not closed. Its default path is
 * "/<index>.mp3", "/mm.mid" for the main slot, or the matching customPaths entry, and it is
 * redirected to a variant when the slot has numbered variants.
 */
public static void prepareTrack(int index, int requestedIndex)
{
	String resolved;
	int count;

	if (!initialized)
	initialize();

	if (resetFlag)
	Config.midIndex = 0;

	if (players == null)
	players = new Player[Config.midIndex+1];
	if (players[index] != null && players[index].getState() != Player.CLOSED)
	return;

	resolved = "/"+index+".mp3";

	if (index == Config.midIndex)
	resolved = "/mm.mid";

	if (customPaths != null && index < customPaths.length)
	resolved = new String(customPaths[index]);

	

	if (useCounts) {
	// The count is cached per slot by countVariantsAt, so resources are probed only the first time
	// for each slot.
	count = countVariantsAt(stripExtension(resolved) + countSuffix, index);
	if (count > 0)
	{
	while (requestedIndex >= count)
	requestedIndex -= count;
	resolved = stripExtension(resolved) + countSuffix + requestedIndex;
	resolved = normalizePath(resolved);
	}
	}

	loadSound(resolved, index);
}
	public static void prepareTrackRandom(int index) {
		prepareTrack(index, Math.abs(random.nextInt() % randomRange));
	}

	/**
	 * initialized is set first because prepareAll leads to prepareTrack, which would otherwise
	 * call initialize again. The worker is created once and kept at minimum priority.
	 */
	public static void initialize() {
		initialized = true;

		if (instance == null)
			init(NET_Lizard.game);

		if (instance == null)
			resetDefaults();

		checkWavSupport();

		if (players == null)
			prepareAll();

		if (deferredStart) {
			keepRunning = true;
			if (worker == null) {
				worker = new Thread(instance);
				worker.start();
			}
			if (worker.getPriority() != Thread.MIN_PRIORITY)
				worker.setPriority(Thread.MIN_PRIORITY);
		}
	}

	public static void prepareAll() {
		if (players == null)
			players = new Player[Config.midIndex+1];

		if (loadedNames == null)
			loadedNames = new String[Config.midIndex+1];

		for (int i = 0; i < players.length; i++)
			if ((customPaths == null || i < customPaths.length || i >= Config.midIndex) && players[i] == null)
				prepareTrackRandom(i);

		// Records the prefix used, so switchTo does not reload again at once.
		lastBasePrefix = basePrefix;
	}

	static final int countVariantsAt(String pathPrefix, int index) {
		pathPrefix = stripExtension(pathPrefix);

		if (fileCounts == null) {
			fileCounts = new int[Config.midIndex+1];
			for (int i = 0; i < fileCounts.length; i++)
				fileCounts[i] = -1;
		}

		// findNextIndex returns a non-negative start unchanged, so a count stored here is reused
		// until fileCounts is reset.
		fileCounts[index] = findNextIndex(pathPrefix, fileCounts[index]);
		return fileCounts[index];
	}

	/**
	 * Adds a leading slash and, when no dot appears anywhere in the path, appends the default
	 * extension from suffixWords; "music" becomes "/music" plus that extension.
	 */
	static final String normalizePath(String str) {
		try {
			if (str.length() > 0) {
				if (str.charAt(0) != '/')
					str = '/' + str;
			} else {
				str = '/' + str;
			}
			boolean extensionMissing = true;
			for (int i = 0; i < str.length(); i++)
				if (str.charAt(i) == '.')
					extensionMissing = false;
			if (extensionMissing) {
				str = str + decodeSuffix(suffixWords);
			}
		} catch (Exception e) {
		}
		return str;
	}

	/**
	 * Cuts at the last dot, so "/5.mp3" gives "/5"; a path without a dot is returned as is.
	 */
	static final String stripExtension(String path) {
		try {
			boolean noExtension = true;
			int lastDotIndex = 0;
			for (int i = 0; i < path.length(); i++) {
				if (path.charAt(i) == '.') {
					noExtension = false;
					lastDotIndex = i;
				}
			}
			if (!noExtension) {
				path = path.substring(0, lastDotIndex);
			}
		} catch (Exception e) {
		}
		return path;
	}

	/**
	 * Counts bytes by reading them one at a time. size starts at -1 and is also incremented for
	 * the final -1 read, so a three-byte file gives -1, 0, 1, 2, 3 and returns 3. A missing
	 * resource or a read error returns -1.
	 */
	static final int resourceSize(String path) {
		path = normalizePath(path);
		int count = 0;
		int size = -1;
		try {
			InputStream stream = instance.getClass().getResourceAsStream(path);
			if (stream == null) {
				return -1;
			}
			while (count != -1) {
				count = stream.read();
				size++;
			}
			stream.close();
		} catch (Exception e) {
			size = -1;
		}
		return size;
	}

	/**
	 * Each int yields up to four characters, highest byte first; a zero in the second, third or
	 * fourth byte ends decoding. Negative ints are first lifted into the unsigned range.
	 */
	public static final String decodeSuffix(int[] arr) {
		String str = new String();
		for (int i = 0; i < arr.length; i++) {
			long temp = arr[i];
			if (temp < 0) {
				temp += 4294967296L;
			}
			str += (char) (int) ((temp & 4278190080L) >> 24);
			byte c = (byte) ((temp & 16711680) >> 16);
			if (c == 0)
				break;
			str += (char) c;
			c = (byte) ((temp & 65280) >> 8);
			if (c == 0)
				break;
			str += (char) c;
			c = (byte) (temp & 255);
			if (c == 0)
				break;
			str += (char) c;
		}
		return str;
	}

	private static final int loadMidCount() {
		midCount = findNextIndex(basePath, midCount);
		return midCount;
	}

	/**
	 * With a negative start, counts consecutive numbered resources base0, base1, and so on for
	 * which GameUtil reports a positive size under any of four extensions. It stops at the first
	 * gap, so /mm0.mid and /mm1.amr without any /mm2 give 2.
	 */
	static final int findNextIndex(String path, int startIndex) {
		String base = stripExtension(path);
		if (startIndex < 0) {
			startIndex = 0;
			while ((GameUtil.instance.getResourceSize(base + startIndex
					+ ".mid") > 0)
					|| (GameUtil.instance
							.getResourceSize(base + startIndex + ".amr") > 0)
					|| (GameUtil.instance
							.getResourceSize(base + startIndex + ".mp3") > 0)
					|| (GameUtil.instance
							.getResourceSize(base + startIndex + ".wav") > 0))
				startIndex++;
		}
		return startIndex;
	}

	/**
	 * Wraps index over midCount: 5 with two tunes goes 5, 3, 1 and loads "/mm1.mid", whose
	 * extension loadSound may still change. With no tunes counted, it restarts whatever the main
	 * slot already holds.
	 */
	static final String playMidi(int index) {
		String resolved;

		if (players == null)
			initialize();
		loadMidCount();

		if (index < 0)
			index = 0;

		stopAll();

		byte channel = Config.midIndex;

		if (midCount > 0) {
			while (index >= midCount)
				index -= midCount;

			releasePlayer(channel);
			resolved = basePath + index + ".mid";
			loadSound(resolved, channel);
			lastPlayedIndex = channel;
		}

		startIndex(Config.midIndex);
		return loadedNames[channel];
	}

	/**
	 * Reloads, with a fresh random variant, each slot that has a custom path or more than one
	 * known variant; other slots keep their players.
	 */
	public static void reloadChanged() {
		if (!initialized)
			initialize();

		stopAll();

		if (players == null) {
			initialize();
			return;
		}

		if (customPaths == null && fileCounts == null) {
			initialize();
			return;
		}

		for (int i = 0; i < players.length; i++) {
			if (customPaths == null || i >= customPaths.length) {
				if (fileCounts == null || i >= fileCounts.length
						|| fileCounts[i] <= 1) {
					continue;
				}
			}
			releasePlayer(i);
			prepareTrackRandom(i);
		}
	}

	/**
	 * Polls about every 20 ms until shutdown clears keepRunning.
	 */
	public void run() {
		int lastPlayed = -1;

		threadActive = true;

		if (players == null) {
			prepareAll();
		}

		while (keepRunning) {
			// requestedIndex takes effect only after this worker has already started some slot,
			// and only while nothing plays.
			if (requestedIndex >= 0 && lastPlayed >= 0
					&& lastPlayed != requestedIndex && !isPlaying()) {
				switchTo(requestedIndex, false);
				lastPlayed = requestedIndex;
				currentIndex = lastPlayed;
			}

			// Frees prefetched resources of the last slot once it has gone quiet and no slot is
			// requested.
			if (deallocateOnSwitch && releaseIdle && requestedIndex < 0
					&& lastPlayed >= 0 && !isPlaying()) {
				deallocatePlayer(lastPlayed);
				lastPlayed = -1;
			}

			try {
				Thread.sleep(3);
			} catch (Exception e) {
			}

			// Taken and cleared at once, so a playAt during startIndex is kept for the next pass.
			int index;
			synchronized (SoundManager.class) {
				index = pendingIndex;
				pendingIndex = -1;
			}
			if (index >= 0) {
				startIndex(index);
				lastPlayed = index;
			}

			try {
				Thread.sleep(17);
			} catch (Exception e) {
			}
		}

		threadActive = false;
	}

	public static final void applyVolume() {
		if (isPlaying()) {
			try {
				VolumeControl volCtrl = (VolumeControl) players[currentIndex]
						.getControl("VolumeControl");
				volCtrl.setLevel(volumeLevel);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Replaying the last played slot reloads it first so that a new random variant is picked. In
	 * deferred mode the slot is only queued, and the name of the track that is loaded is returned
	 * at once.
	 */
	public static final String playAt(int index) {
		if (!initialized)
			initialize();

		if (players == null) {
			initialize();
		}

		if (index == lastPlayedIndex) {
			releasePlayer(index);
			prepareTrackRandom(index);
			lastPlayedIndex = -1;
		}

		if (deferredStart) {
			synchronized (SoundManager.class) {
				pendingIndex = index;
			}
			return loadedNames[index];
		}

		startIndex(index);
		return loadedNames[index];
	}

	private static final void startIndex(int index) {
		if (!initialized)
			initialize();
		if (players == null)
			initialize();
		switchTo(index, true);
	}

	/**
	 * The slot ends empty even when stop or close fails, including when it was already empty.
	 */
	public static final void releasePlayer(int index) {
		try {
			if (players[index].getState() == Player.STARTED)
				players[index].stop();
			players[index].close();
		} catch (Exception e) {
		}
		players[index] = null;
	}

	public static void shutdown() {
		pendingIndex = -1;
		requestedIndex = -1;

		if (deferredStart) {
			keepRunning = false;
			try {
				// Waits a little longer than one 20 ms worker pass so the loop can see keepRunning
				// turn false, then until the worker has left it, so no second one starts beside it.
				Thread.sleep(33);
				worker.join();
			} catch (Exception e) {
			}
			worker = null;
		}

		if (players != null) {
			try {
				for (int i = 0; i < players.length; i++) {
					releasePlayer(i);
				}
			} catch (Exception e) {
			}
		}
		players = null;
	}

	/**
	 * Only a PREFETCHED player is stepped back, which releases its resources but keeps it
	 * realized.
	 */
	public static final void deallocatePlayer(int index) {
		try {
			if (players[index] != null) {
				if (players[index].getState() == Player.PREFETCHED) {
					players[index].deallocate();
				}
			}
		} catch (Exception e) {
		}
	}

	public static final void stopCurrent() {
		if (currentIndex >= 0) {
			stopPlayer(currentIndex);
		}
	}

	/**
	 * Brings the slot to PREFETCHED, reloading it first when it is empty or was closed, for
	 * example by stopPlayer under closeOnStop.
	 */
	public static final void ensureRealized(int index) {
		try {
			if (players[index] == null)
				prepareTrackRandom(index);
			if (players[index] != null) {
				if (players[index].getState() == Player.CLOSED)
					prepareTrackRandom(index);
				if (players[index].getState() == Player.UNREALIZED)
					players[index].realize();
				if (players[index].getState() == Player.REALIZED)
					players[index].prefetch();
			}
		} catch (Exception e) {
		}
	}

	private static final void switchTo(int slotToPlay, boolean startPlayback) {
		if (!initialized)
			initialize();

		// A changed basePrefix reloads every non-main slot with the new prefix before anything
		// plays.
		if (!strEquals(basePrefix, lastBasePrefix)) {
			try {
				stopAll();
				for (int i = 0; i < Config.midIndex; i++)
					releasePlayer(i);
				prepareAll();
			} catch (Exception e) {
			}
			lastBasePrefix = basePrefix;
		}

		// Proceeds unless the requested slot is already playing; when keepCurrent and closeOnStop
		// are both false, even that slot is restarted.
		if ((!keepCurrent && !closeOnStop) || !isPlaying() || slotToPlay != currentIndex) {

			// Example: with slot 4 playing, a request for slot 2 is ignored unless 4 appears in
			// excludedIndices; the main slot is never protected this way.
			if (allowDowngrade && isPlaying() && slotToPlay < currentIndex
					&& currentIndex != Config.midIndex) {
				boolean denied = true;
				if (excludedIndices != null) {
					for (int i = 0; i < excludedIndices.length; i++) {
						if (excludedIndices[i] == currentIndex) {
							denied = false;
						}
					}
				}
				if (denied) {
					return;
				}
			}

			stopAll();

			if (deallocateOnSwitch && slotToPlay != currentIndex) {
				deallocatePlayer(currentIndex);
			}

			ensureRealized(slotToPlay);

			try {
				players[slotToPlay].setMediaTime(-1);
			} catch (Exception e) {
			}

			if (startPlayback) {
				try {
					// Loop count precedence, from highest to lowest: onceIndex, then
					// loopOverrideIndex or lastPlayedIndex, then the main slot's mainLoopCount,
					// else 1.
					int loop = 1;
					if (slotToPlay == Config.midIndex)
						loop = mainLoopCount;
					if (slotToPlay == loopOverrideIndex || slotToPlay == lastPlayedIndex)
						loop = gotoLoopCount;
					if (slotToPlay == onceIndex) {
						loop = onceLoopCount;
						onceIndex = -1;
					}
					players[slotToPlay].setLoopCount(loop);
				} catch (Exception e) {
				}
			}

			try {
				VolumeControl volCtrl = (VolumeControl) players[slotToPlay]
						.getControl("VolumeControl");
				volCtrl.setLevel(volumeLevel);
			} catch (Exception e) {
			}

			try {
				if (startPlayback) {
					players[slotToPlay].start();
					currentName = loadedNames[slotToPlay];
				}
				// currentIndex moves even when playback is not started, so isPlaying and
				// stopCurrent follow the slot chosen by the worker.
				currentIndex = slotToPlay;
			} catch (Exception e) {
			}
		}
	}

	public static final void resetDefaults() {
		if (resetFlag)
			Config.midIndex = 0;
	}

	public static final void init(Config reference) {
		instance = new SoundManager(reference);
		if (resetFlag)
			Config.midIndex = 0;
	}

	/**
	 * An index past the array or an empty slot counts as not playing.
	 */
	public static final boolean isPlaying() {
		try {
			return currentIndex >= 0 && players[currentIndex] != null
					&& players[currentIndex].getState() == Player.STARTED;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Only a started player is touched, so the closeOnStop close never hits an idle slot.
	 */
	public static void stopPlayer(int index) {
		if (index >= 0 && players[index] != null) {
			try {
				if (players[index].getState() == Player.STARTED) {
					players[index].stop();
					if (closeOnStop)
						players[index].close();
				}
			} catch (Exception e) {
			}
		}
	}

	public static void stopAll() {
		try {
			if (players != null) {
				for (int i = 0; i < players.length; i++)
					stopPlayer(i);
			}
		} catch (Exception e) {
		}
	}

	public static void checkWavSupport() {
		try {
			// Passing null asks for the content types of every supported protocol.
			String[] types = Manager.getSupportedContentTypes(null);
			wavSupported = false;
			for (int i = 0; i < types.length; i++) {
				if (types[i].equals("audio/x-wav")) {
					wavSupported = true;
					break;
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Ignores calls until the previous vibration plus 7 ms has passed; after a 110 ms pulse,
	 * further calls within 117 ms do nothing.
	 */
	public static void vibrate(int delay, int duration) {
		long now = System.currentTimeMillis();
		if (now < nextVibrateTime)
			return;
		try {
			Display.getDisplay(NET_Lizard.instance).vibrate(duration);
		} catch (Exception e) {
		}
		nextVibrateTime = now + duration + 7;
	}

	public static void vibrateAlert() {
		vibrate(35, 110);
	}
}
