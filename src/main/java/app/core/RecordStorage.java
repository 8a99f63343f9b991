/*
 * Persists typed values in MIDP record stores. Most values sit at a fixed record id in the
 * "generalInfo" store, and a "bonuses" store holds appended entries. Each accessor goes through
 * readRecord or writeRecord, which open the store, convert the value with Data streams chosen by
 * the Java type of the item or default, and close the store again. The bytes carry no type tag, so
 * a record must be read with the same type it was written with. Writes normally also refresh the
 * timestamp in record 2, so one setter opens the store twice.
 */
package app.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class RecordStorage implements Component
{
	/**
	 * Global switch checked after each write that asks to touch. When false, writes stop
	 * refreshing record 2.
	 */
	public static boolean touchOnSave = true;
	
	public static final int getSelectedId()
	{
		
			// An empty or missing record yields -1, which callers treat as nothing selected.
			return ((Integer)RecordStorage.readRecord("generalInfo",1,new Integer(-1))).intValue();
		
	}
	
	public static final int setSelectedId(int aValue)
	{
		
			return ((Integer)RecordStorage.writeRecord("generalInfo",1,new Integer(aValue))).intValue();
		
	}
	
	public static final long getPlayCount()
	{
		
			return ((Long)RecordStorage.readRecord("generalInfo",7,new Long(0))).longValue();
		
	}
	
	public static final long setPlayCount(long aValue)
	{
		
			return ((Long)RecordStorage.writeRecord("generalInfo",7,new Long(aValue))).longValue();
		
	}
	

	public static final long getLastTimeStamp()
	{
		
			return ((Long)RecordStorage.readRecord("generalInfo",2,new Long(0))).longValue();
		
	}
	
	public static final long setLastTimeStamp (long aValue)
	{
		
			// Written without touch, because touching calls this method again and would recurse
			// without end.
			return ((Long)RecordStorage.writeRecordWithTouch("generalInfo",2,new Long(aValue), false)).longValue();
		
	}
	
	public static final long touchTimeStamp ()
	{
		
			return setLastTimeStamp(System.currentTimeMillis());
		
	}
	
	
	public static final long incrementSerial()
	{
		
			// Reads record 3 (0 when empty) and writes it back plus one, returning the new value.
			// Both steps are separate store sessions.
			return ((Long)RecordStorage.writeRecord("generalInfo",3,new Long(getSerial()+1))).longValue();
		
	}
	
	public static final long getSerial ()
	{
		
			return ((Long)RecordStorage.readRecord("generalInfo",3,new Long(0))).longValue();
		
	}
	
	public static final String getPlatformName ()
	{
		
			// Stores the current platform property in record 4 on every call and returns it;
			// getStoredPlatform reads back the last stored value.
			return (String)RecordStorage.writeRecord("generalInfo",4, System.getProperty("microedition.platform"));
		
	}
	
	public static final String getStoredPlatform ()
	{
		
			String lDefaultString = "";
			return (String)RecordStorage.readRecord("generalInfo",4,new String(lDefaultString));
		
	}
	
	public static final long getHighScore()
	{
		
			return ((Long)RecordStorage.readRecord("generalInfo",12,new Long(0))).longValue();
		
	}
	
	public static final long setHighScore(long aValue)
	{
		
			return ((Long)RecordStorage.writeRecord("generalInfo",12,new Long(aValue))).longValue();
		
	}
	
	public static final String setPlayerName (String aValue)
	{
		
			return ((String)RecordStorage.writeRecord("generalInfo",6,new String(aValue)));
		
	}
	
	public static final String getPlayerName()
	{
		
			String lDefaultString = "";
			return ((String)RecordStorage.readRecord("generalInfo",6,new String(lDefaultString)));
		
	}
	
	public static final int getLevel()
	{
		
			return ((Integer)RecordStorage.readRecord("generalInfo",13, new Integer(0))).intValue();
		
	}
	
	public static final int setLevel(int aValue)
	{
		
			return ((Integer)RecordStorage.writeRecord("generalInfo",13, new Integer(aValue))).intValue();
		
	}
	
	public final static long addBonus(final long aNewRecord, final int aBonusVal)
	{
		
		// Id -1 appends at the next free id. The record value is shifted one decimal place with
		// the bonus in the last digit, so 4217 and 3 store 42173.
		return ((Long)RecordStorage.writeRecord("bonuses", -1,
		new  Long(aNewRecord * 10 + aBonusVal))).longValue();
		
	}
	
	public final static int nextAttempt()
	{
		
			return (
						(Integer)RecordStorage.writeRecord
						("generalInfo", 8, new Integer( getAttempts() + 1))
					).intValue();
	
	}
	
	public final static int getAttempts()
	{
		
			return ((Integer)RecordStorage.readRecord("generalInfo", 8 ,new Integer(0))).intValue();
	
	}
	
	public final static long getDuration()
	{
		
			return ((Long)RecordStorage.readRecord("generalInfo", 9 ,new Long(0))).longValue();
	
	}

	public final static long setDuration(long aValue)
	{
		
			return ((Long)RecordStorage.writeRecord("generalInfo", 9 ,new Long(aValue))).longValue();
	
	}
	
	public final static int setLives(int aValue)
	{

			return ((Integer)RecordStorage.writeRecord("generalInfo",10,new Integer(aValue))).intValue();
	
	}
	
	public final static int getLives()
	{
		
			// Defaults to -1 when never set, so that case stays distinct from zero lives.
			return ((Integer)RecordStorage.readRecord("generalInfo",10, new Integer(-1))).intValue();
	
	}
	
	public final static int setScore(int aValue)
	{
		
			return ((Integer)RecordStorage.writeRecord("generalInfo",14,new Integer(aValue))).intValue();
	
	}
	
	public final static int getScore()
	{
		
			return ((Integer)RecordStorage.readRecord("generalInfo",14, new Integer(0))).intValue();
	
	}

	
		public final static long consumeBonus(final long aBonusSeq)
	{
		long retVal = 0;// 0 when no bonus sequence matches
		RecordStore rs = null;
		try{
			int bonusLenPB = 1;
			// bonusLenPB ends as 10 to the power of the configured score digits, for example 1000
			// for 3 digits. A non-numeric setting throws, is caught below, and leaves the result
			// at 0.
			for (int i = 0, ii = Integer.parseInt(GameStarter.dataLayer.getScoreDigits());
													i < ii; i++)
													{					bonusLenPB *=10;}
			// Keeps only the low digits of the request: with 3 digits, 54217 gives 217.
			long lTail = aBonusSeq % bonusLenPB;
	
			rs = RecordStorage.openStore("bonuses");
			// Ids freed by bonuses consumed earlier are skipped; ids are never reused.
			for (int i = 1, ii = rs.getNextRecordID() - 1; i <= ii; i++)
			{
				long lValue;
				try {
					// Deleted ids make getRecord throw and are skipped. Empty records read as the
					// default 0.
					lValue = (Long) RecordStorage.readRecordFrom(rs, i, new Long(0));
				} catch (Exception deleted) {
					continue;
				}
				// Worked example with 3 digits: stored 42173 modulo 10000 is 2173, and its
				// sequence part 2170 equals 217 times 10. The record is therefore deleted, and
				// 2173 (sequence plus bonus digit) is returned.
				long lMask = (bonusLenPB * 10);
				long lBonusSeq = lValue % (lMask);
				long lNewTail = lBonusSeq - lBonusSeq % 10; // sequence
				if ((lNewTail) == (lTail * 10))
				{
					// delete this record
					rs.deleteRecord(i);
					retVal = lBonusSeq;
					break;
				}
			}
	
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			RecordStorage.closeStore(rs);
		}
	
		return retVal;
	}
	
	public static RecordStore openStore(String aStoreName)
	{
		RecordStore store = null; 
		
			try{
				// Passing true creates the store if it is absent. On failure the method returns
				// null, and callers then fail inside their own try blocks.
				store = RecordStore.openRecordStore(aStoreName, true);
			}
			catch(RecordStoreException e)
			{
				e.printStackTrace();
				store = null;
			}
		
		return store;
	}
	
	public static void ensureRecordCount(int aRecordId, RecordStore aRs)
	{
		
			int numRecords = 0;
		
			try{
				numRecords = aRs.getNumRecords();
				// Appends empty records until the record count reaches aRecordId, so a store
				// holding 3 records asked for id 6 gets three empty records. This relies on ids
				// running from 1 up to the count.
				if (numRecords < aRecordId)
				{
					for(int i = numRecords+1; i <= aRecordId; i++)
					{
						aRs.addRecord(null, 0, 0);
					}
				}
			}
			catch(RecordStoreNotOpenException e)
			{
				e.printStackTrace();
			}
			catch(RecordStoreException e)
			{
				e.printStackTrace();
			}
		
	}
	
	public static void closeStore(RecordStore aRs)
	{
		
			if(aRs == null)
				return;
		
			try{
				aRs.closeRecordStore();
			}
			catch(RecordStoreNotOpenException e)
			{
				e.printStackTrace();
			}
			catch(RecordStoreException e)
			{
				e.printStackTrace();
			}
		
	}
	
	public static Object writeRecord(
				String aStoreName, int aRecordId, Object aItem)
	{
                // The default write path, which refreshes the timestamp afterwards when
                // touchOnSave allows it.
                return writeRecordWithTouch(aStoreName, aRecordId, aItem, true);
	}

	public static Object writeRecordWithTouch(
	                String aStoreName, int aRecordId, Object aItem, boolean touch)
	{
		RecordStore rs = null;
		Object retVal = aItem;
		
			try{
			byte recdata[];
			long stage = -1;
			long countBefore = 0, countAfter = 0;
			ByteArrayOutputStream baos = null;
			DataOutputStream os = null;

			try{
				rs = RecordStorage.openStore(aStoreName);
				// A non-positive id means append at the next free id, as addBonus does.
				int lRecordId = aRecordId <= 0?rs.getNextRecordID():aRecordId;
				// The counts before and after padding are kept only for the Long error code built
				// below.
				countBefore = rs.getNumRecords();
				RecordStorage.ensureRecordCount(lRecordId, rs);
				countAfter = rs.getNumRecords();
				// Each stage marks progress: -1 opening, -2 padded, -3 encoded, -4 flushed,
				// -5 writing, -6 done; a catch adds -10 to -60 by exception kind.
				stage = -2;
				
				baos = new ByteArrayOutputStream();
				os = new DataOutputStream(baos);
				
				// Only Integer, Long, Byte, Boolean and String are encoded; any other type leaves
				// recdata empty and writes an empty record.
				if(aItem.getClass().getName().compareTo("java.lang.Integer") == 0)
					os.writeInt(((Integer) aItem).intValue());
				else if (aItem.getClass().getName().compareTo("java.lang.Long") == 0)
					os.writeLong(((Long) aItem).longValue());
				else if (aItem.getClass().getName().compareTo("java.lang.Byte") == 0)
					os.writeByte(((Byte) aItem).byteValue());
				else if (aItem.getClass().getName().compareTo("java.lang.Boolean") == 0)
					os.writeBoolean(((Boolean) aItem).booleanValue());
				else if (aItem.getClass().getName().compareTo("java.lang.String") == 0)
					os.writeUTF((String) aItem);
				stage = -3;
				os.flush();
				baos.flush();
				stage = -4;
				recdata = baos.toByteArray();
				stage = -5;
				// Replaces the whole content of the record, so a shorter value leaves no old bytes
				// behind.
				rs.setRecord(lRecordId, recdata, 0, recdata.length);
				stage = -6;
				
				os.close();
				
				baos.close();
			}
			catch (RecordStoreNotOpenException e)
			{
				stage += -10;
			}
			catch (InvalidRecordIDException e)
			{
				stage += -20;
			}
			catch (RecordStoreFullException e)
			{
				stage += -30;
			}
			catch (RecordStoreException e)
			{
				stage += -40;
			}
			catch (SecurityException e)
			{
				stage += -50;
			}
			catch (Exception e)
			{
				stage += -60;
				e.printStackTrace();
			}
	
			// Success leaves stage at -6 at most, and any catch pushes it to -11 or lower.
			if (stage <= -10)// general store error
			{
					// for Long items the result carries the error code
					// followed by the record counts before and after padding
					if (aItem.getClass().getName().compareTo("java.lang.Long") == 0)
					{
						// Example: stage -35 (store full while writing) with 12 records before and
						// after padding gives -35012012. Other types return the item unchanged
						// even on failure.
						retVal = new Long(((stage * 1000 - countBefore) * 1000 - countAfter));
					}
			}
		}
		finally {
			RecordStorage.closeStore(rs);
		}
		
		// Runs after the store is closed, and only when both the caller's flag and touchOnSave are
		// true.
		if (touch && touchOnSave)
			RecordStorage.touchTimeStamp();
		
		return retVal;
	}
	
	public static Object readRecord(
											String aStoreName, int aRecordId, Object aDefaultVal)
	{
		RecordStore rs = null;
		Object retVal =aDefaultVal;
		
			try{
				rs = RecordStorage.openStore(aStoreName);
				// Any failure, including a store that cannot be opened or an unknown record id, is
				// caught below and returns the default.
				retVal = readRecordFrom(rs, aRecordId, aDefaultVal);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally {
				RecordStorage.closeStore(rs);
		}
		
		return retVal;
	}
	
	public static Object readRecordFrom(RecordStore aOpenedRecordStore,
	int aRecordId, Object aDefaultVal) throws Exception
	{


			try{
				byte recdata[] = aOpenedRecordStore.getRecord(aRecordId);
				//check empty record case
				if(recdata == null || aDefaultVal == null)
					return aDefaultVal;
				
				ByteArrayInputStream bais = new ByteArrayInputStream(recdata);
				DataInputStream is = new DataInputStream(bais);
				
				// The default's class selects the decoder. Any other default type is returned as
				// is without reading the bytes.
				if(aDefaultVal.getClass().getName().compareTo("java.lang.Integer") == 0){
					return new Integer(is.readInt());
				}
				else if (aDefaultVal.getClass().getName().compareTo("java.lang.Long") == 0){
					return new Long(is.readLong());
				}
				else if (aDefaultVal.getClass().getName().compareTo("java.lang.Byte") == 0){
					return new Byte((is.readByte()));
				}
				else if (aDefaultVal.getClass().getName().compareTo("java.lang.Boolean") == 0){
					return new Boolean(is.readBoolean());
				}
				else if (aDefaultVal.getClass().getName().compareTo("java.lang.String") == 0){
					return new String(is.readUTF());
				}
				
				is.close();
				
				bais.close();
				
				return aDefaultVal;
			}
			catch(Exception e)
			{
				// Rethrows a plain Exception carrying only the message. This lets consumeBonus
				// skip deleted ids and readRecord fall back to the default.
				throw new Exception(e.getMessage());
		}
		
	}
	
	public final static long getLastModified()
	{
		
		RecordStore generalInfo = null;
		long retVal = 0;
		
			try{
					generalInfo = RecordStorage.openStore("generalInfo");
					// Modification time of the whole store, in the format of
					// System.currentTimeMillis. The method returns 0 if opening the store fails.
					retVal = generalInfo.getLastModified();
			}
			catch(Exception e)
			{
					e.printStackTrace();
			}
			finally {
					RecordStorage.closeStore(generalInfo);
		}
		
		return retVal;
	}

}
