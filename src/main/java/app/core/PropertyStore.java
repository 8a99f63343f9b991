/*
 * Holds string key/value pairs in a Hashtable. Ints are stored as decimal strings and booleans as
 * "1" or "0", and hasValue treats "0" as unset. getDescriptor reads trimmed application descriptor
 * properties through the midlet set by setMidlet.
 */
package app.core;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class PropertyStore implements Component
{
	
		public final Hashtable values;
		protected MIDlet midlet;
	
	public PropertyStore()
	{
		final int INITIAL_CAPACITY = 12;
		values = new Hashtable(INITIAL_CAPACITY);
	}
	
	public final String getString(String aKey)
	{
		
			return (String)values.get(aKey);
		
	}
	
	public final String putString(String aKey, String aValue)
	{
		
			values.put(aKey, aValue);
			return aValue;
		
	}
	
	public final boolean hasValue(String aKey)
	{
		
			// The key must be present, because a missing key returns null and the compareTo call
			// then throws.
			String lValue = getString(aKey);
		
			if(lValue.compareTo("0") == 0 || lValue.compareTo("") == 0)
				return false;
		
			return true;
		
	}
	
	public final boolean putBoolean(String aKey, boolean value)
	{
		
			values.put(aKey,(value?"1":"0"));
			return value;
		
	}
	
	public final int getInt(String aKey)
	{
		
			String lValue = getString(aKey);
			
			// A missing key or non-numeric text makes parseInt throw; the exception is caught, so
			// the method returns 0.
			try{
				return (lValue=="")?0:Integer.parseInt(lValue);
			}
			catch(Exception e)
			{
		}
		
		return 0;
		
	}
	
	public final int putInt(String aKey, int aValue)
	{
		
			values.put(aKey,String.valueOf(aValue));
			return aValue;
		
	}
		
	public final void setMidlet(MIDlet midlet)
	{
		
			this.midlet = midlet;
		
	}
	
	public final String getDescriptor(String aKey)
	{
		
			return TextUtils.getTrimmedAppProperty(midlet, aKey);
		
	}

	public final void putAll(String[] keys, String[] values)
	{
		// Stops at the shorter of the two arrays and skips empty keys, leaving their values
		// unstored.
		for (int i = 0; i < values.length && i < keys.length; i++)
		{
			if (keys[i].compareTo("") != 0)
				putString(keys[i], values[i]);
		}
	}

}
