/*
 * Keeps the game's shared selection state in static fields and works out which saved entry is
 * selected. The entry data comes from the "/glomo.cfg" resource, and the selected id is persisted
 * through RecordStorage. The constructor must run before any config access, because reading the
 * resource and descriptor properties goes through the stored midlet. advanceToIndex loads the
 * current code and entries, then clamps the index. selectItem then looks the entry up, stores its
 * id, and reports whether a valid selection remains.
 */
package app.core;

import javax.microedition.midlet.MIDlet;

public class GameStarter implements Component
{
        /**
         * Starts as "0" so that getCachedInt parses even before loadCurrentCode has stored the
         * first field of the config.
         */
        private static String cachedValue;
        public static Config dataLayer;
		public static GameUtil progress;
	private static MIDlet midlet;
	private static String[] configLines;
	/**
	 * Counts open acquireConfig calls. The cached lines are dropped only when this count falls
	 * back to zero.
	 */
	private static int configRefCount;
	
	static
	{
		cachedValue = "0";
		dataLayer = new Config();
		progress = new GameUtil();
		configLines = null;
		configRefCount = 0;
	}
	
	public GameStarter(MIDlet midlet)
	{
		// The midlet is static, so the most recently constructed instance decides which midlet all
		// static helpers use.
		GameStarter.midlet = midlet;
		dataLayer.setMidlet(midlet);
		progress.setMidlet(midlet);
	}
	
	public static String getCachedValue()
	{
		
			return cachedValue;
		
	}
	
    public static int getCachedInt()
	{
	
        return Integer.parseInt(cachedValue);
	}
	
	public static boolean isCachedValue(final String aValue)
	{
		
			if(aValue.compareTo(cachedValue) == 0)
				return true;
			else
				return false;
		
	}
	
	public static String getDataString()
	{
		
			return dataLayer.getData();
		
	}


	/**
	 * Reads and caches /glomo.cfg and counts the callers using it;
	 * pair with releaseConfig(). The cached array is shared.
	 */
	public static String[] acquireConfig()
	{
		if (configLines == null)
		{
			configLines = TextUtils.readLines(GameStarter.midlet, "/glomo.cfg");
			configRefCount = 0;
		}
		configRefCount++;
		return configLines;
	}

	/** Symmetric to acquireConfig(). Drops the cache when the last caller is done. */
	public static void releaseConfig()
	{
		// A release with no cache loaded still ends with the cache cleared and the count at zero.
		if (configLines != null)
			configRefCount--;
		if (configRefCount == 0)
		{
			configLines = null;
			configRefCount = 0;
		}
	}

	public final boolean selectItem(int aSelection)
	{
		if (aSelection < 0)
			return false;

		final String[] lines = acquireConfig();
		final GameUtil savedGame = progress.selectEntry(lines,
				GameUtil.toEntryKey(aSelection));
		releaseConfig();

		// An unmatched entry stores -1. The later check reads this stored value back rather than
		// the local one.
		RecordStorage.setSelectedId(
					savedGame == null ? -1 : GameUtil.toCharIndex(savedGame.getStateCode()));
		if(savedGame !=null)
			progress = savedGame;
		else
			progress.resetSelection("-1");

		if (RecordStorage.getSelectedId() == -1)
			return false;

		return true;
	}
	
	public final boolean isCurrentSelected()
	{
	
		return advanceToIndex(RecordStorage.getSelectedId());
	
	}
	
        private static String loadCurrentCode() {
                final String[] lines = acquireConfig();
                cachedValue = TextUtils.split(";", lines[0])[0];
                releaseConfig();
                return cachedValue;
        }

	public final boolean advanceToIndex(int aIndex) {
               final String[] lines = acquireConfig();
               // Reference count trace: it is 1 after the acquire above, 2 and back to 1 inside
               // loadCurrentCode, and 0 after the release below, so selectItem reads the file
               // again.
               loadCurrentCode();
               dataLayer.loadEntries(lines);
               // An index at or past the entry count becomes -1, and selectItem then returns false
               // without touching storage.
               if (progress.entryCount(lines) <= aIndex)
                      aIndex = -1;
               releaseConfig();
               return selectItem(aIndex);
       }
       
       
       public final static boolean hasStoredCode()
       {
       		// Returns false only when both descriptor properties are blank after trimming.
       		if
	   		(
	   			TextUtils.getTrimmedAppProperty(midlet,"c_0_code").compareTo("") == 0
	   		&&	TextUtils.getTrimmedAppProperty(midlet,"c_0_name").compareTo("") == 0
	   		)
	   			return false;
	   		else
	   			return true;
       }
	
	static final public int DEFAULT_SLOT = 1;
	
}
