package app.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.microedition.midlet.MIDlet;

public class TextUtils {
	/**
	 * Random engine
	 */
	private static Random random = new Random();
	
	/**
	 * Characters of hexadecimal representation
	 */
	private static String hexChars = "0123456789ABCDEF";
	
	/**
	 * Characters of a36 representation
	 */
	private static String a36Chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	
	/**
	 * Split a string into parts separated by a delimiter 
	 * @param delim separator of string parts
	 * @param s text string to be separated into parts 
	 * @return string part array
	 */
	public static final String[] split(String delim, String s) {
		// There is always one more part than delimiter matches. Example: split(",", "a,,b") gives
		// "a", "", "b", and a trailing delimiter gives an empty last part.
		String[] parts;
		int idx = 0;   // Index to perform search
		int idx0 = 0;  // Start index of the current part
		int i = 0;     // Index to parts array
		int dCnt = 1;  // Counter of delimeter occurrence

    	// Count delimeter occurrence
    	while ((idx = s.indexOf(delim, idx) + 1) > 0)
    		dCnt++;
    	
    	// Create parts array
    	parts = new String[dCnt];

    	// Get parts
    	idx = 0;
		while ((idx = s.indexOf(delim, idx) + 1) > 0) {
			parts[i++] = s.substring(idx0, idx - 1);
			// The next part starts after the whole delimiter, while the search resumes one
			// character past the match start.
			idx0 = idx - 1 + delim.length();
		}
		parts[i] = s.substring(idx0);
		
		return parts;
	}
	
	public static final String format(String s, String[] args) {
		return formatWithEscape(s, args, '%');
	}
	
	/**
	 * Each lone escape takes the next args entry in order, and a doubled escape yields one literal
	 * escape. Example: "%%%" with {"x"} gives "%x". More placeholders than args throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static final String formatWithEscape(String s, String[] args, char esc) {
		char c;
		StringBuffer res = new StringBuffer("");
		int argIdx = 0;
		
		for (int i = 0; i < s.length(); i++) {
			if ((c = s.charAt(i)) == esc)
				if (i + 1 < s.length() && s.charAt(i + 1) == esc) {
					res.append(c); i++;
				} 
				else {
					res.append(args[argIdx++]);
				}
			else
				res.append(c);
		}
		
		return res.toString();
	}
	
	/**
	 * args needs at least as many rows as s, because row i fills s[i].
	 */
	public static final String[] formatAll(String[] s, String[][] args) {
		String[] cp = new String[s.length];
		
		for (int i = 0; i < s.length; i++)
			cp[i] = format(s[i], args[i]);
		
		return cp;
	}

	public static final int checksum(String stext) { return checksumRange(stext, 0, 0);	}
	
	public static final int checksumFrom(String stext, int start) {	return checksumRange(stext, start, 0);	}

	/**
	 * Only end 0 computes a sum: the 8-bit sum is rotated left by one, then each character's low
	 * byte is XORed in. Example: "AB" gives 0x41, then 0x82 ^ 0x42 = 0xC0. Any other end returns
	 * 0.
	 */
	public static final int checksumRange(String stext, int start, int end) {
		int idx = 0;
		int chk = 0;	// checksum
		
		// XOR all characters
		switch (end) {
			case 0: // full range
				for (idx = start; idx < stext.length(); idx++) {
					chk = ((chk << 1) | ((chk & 0x80) >> 7)) & 0xff;  // CYCL SHL
					chk = ((chk ^ (stext.charAt(idx) & 0xff))) & 0xff; // XOR character
				}
				break;
			default:
				break;
		} 
		
		return chk;
	}
	
	public static final String cutBefore(String sregex, String stext) {
		int regidx; // regex index
		
		if ((regidx = stext.indexOf(sregex)) >= 0) {
			return stext.substring(0, regidx);
		} else {
			return stext;
		}
	}
	
	/**
	 * Read resource file and convert line content to string array 
	 * @param mid midlet for access file 
	 * @param filename file name of resource
	 * @return string line array
	 */
	public static String[] readLines(MIDlet mid, String filename) {
		return readLines(mid, filename, true);
	}
	
	public static String[] readLines(MIDlet mid, String filename, boolean lowCon) {
		String lines = readResource(mid, filename, lowCon);
		return split("\n", lines);
	}
	
	public static String readText(MIDlet mid, String filename) {
		return readResource(mid, filename, true);
	}

	/**
	 * Expects a two-byte header followed by big-endian 16-bit characters. Any failure, including a
	 * missing resource, prints the trace and returns null.
	 */
	public static String readResource(MIDlet mid, String filename, boolean lowCon) {
		String lines;
		InputStream is = null; 
		DataInputStream dis; 
		ByteArrayInputStream bais; 
		ByteArrayOutputStream baos;
		char[] cb;
		int rb;
		
		try {
			// open resource file
			is = mid.getClass().getResourceAsStream(filename);
			cb = new char[(is.available() / 2) - 1];
			baos = new ByteArrayOutputStream();
			while ((rb = is.read()) != -1)
				baos.write(rb);		
			
			// read characters from resource file
			bais = new ByteArrayInputStream(baos.toByteArray());
			dis = new DataInputStream(bais);
			dis.readChar(); // skip first two bytes
			for (int i = 0; i < cb.length; i++) {
				cb[i] = dis.readChar();
			}
			dis.close();
			bais.close();
			baos.close();
			
			// create string; the first permutation result is discarded
			lines = new String(cb);
			permuteText(lines, 0);
			if (lowCon) return permuteText(lines, 0);
			
			return lines;
		} 
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		finally {
			try { is.close(); } catch (Exception e) { }
		}
	}
	
	/**
	 * When high equals low, the remainder divides by zero.
	 */
	public static final int randomInt(int low, int high) {
		int intRndPos = Math.abs(random.nextInt()); // flip negative to positive
		return (intRndPos % (high - low)) + low;
	}
	
	/**
	 * Generates random key
	 * @param keyType type of key
	 * @return generated key
	 */
	public static final long randomKey(int keyType) {
		// Type 0 widens 1..9 five times to 100000..999999, and randomInt excludes the top, giving
		// a six-digit key. Other types return 0.
		int levels = 0;
		int rLow = 1, rHigh = 9;
		
		switch (keyType) {
			case 0: // seed for code
				Integer.parseInt(GameStarter.dataLayer.getIdNumber()); // fails on a non-numeric id
				levels = 5; // generate five digits
				break;
			default:
				return 0;
		}
		
		// calc range of random number
		for (int k = 0; k < levels; k++) {
			rLow *= 10;
			rHigh = (rHigh * 10) + 9;
		}
		
		// generate random key
		return randomInt(rLow, rHigh);
	}
	
	/**
	 * Build code by unique number and key
	 * @param uqID unique identifier
	 * @param pref code prefix
	 * @param key key of code
	 * @return generated code
	 */
	public static final String buildCode(int uqID, String pref, long key) {
		// Packs key * 10000 + middle * 10 + uqID % 10. Example: key 123456, class 042 and uqID 17
		// give 1234560427. A middle of 1000 or more overlaps the key digits.
		String rndStr;
		long uqNum,rndpos;
		long classID3,classID4;
		String step2, classPrefix;
			
		if (GameStarter.getCachedInt() > 1) {
			Integer.parseInt(GameStarter.dataLayer.getIdNumber()); // fails on a non-numeric id
			
			// build code step1: class prefix and class number
			step2 = GameStarter.dataLayer.getClassCode();
			// The class code needs at least five characters: a two-character prefix, then three
			// digits.
			classPrefix = step2.substring(0, 2);
			classID3 = Long.parseLong(step2.substring(2, 5));
			
			// build code step2: classID3 and random number
			if (key != 0) {
				rndpos = key;
			} else {
				rndpos = randomKey(0);
			}
			uqNum = uqID % 10;
			classID4 = rndpos * 10000 + classID3 * 10 + uqNum;

			
			// build code step3: push code to base 36
			rndStr = encodeText(toBase36(classID4, 7), 2);
			
			// A code made only of digits that parses as zero is rejected. Any letter makes parsing
			// throw, which counts as non-zero.
			boolean onlyZeros = false;
			try {
				onlyZeros = (Long.parseLong(rndStr) == 0);
			} catch (Exception ex) {/* just no valid number */}
			
			if (onlyZeros) {
				return "";
			}
			
			// build code step4: prefix & class prefix & random part & first data character
			return pref + classPrefix + rndStr + GameStarter.getDataString().substring(0, 1);
		} else { 
			// build code step1: random number
			if (key != 0 ) {
				rndpos = key;
			} else {
				rndpos = randomKey(0);
			}
			
			// build code step2: add id digits
			step2 = GameStarter.dataLayer.getIdDigits();	
			uqNum = uqID % 10;
			classID4 = rndpos * 10000 + Long.parseLong(step2) * 10 + uqNum;
			
			// build code step3: push code to base 36 and encode it
			rndStr = encodeText(toBase36(classID4, 7), 2);
			
			boolean onlyZeros = false;
			try {
				onlyZeros = (Long.parseLong(rndStr) == 0);
			} catch (Exception ex) { /* just no valid number */ }
			
			if (onlyZeros) {
				return "";
			}
		
			return pref + rndStr + GameStarter.getDataString().substring(0, 1);
		}
	}
	
	/**
	 * Mode 0 moves byte i to i + 5 (wrapping), XORed with 0x25, then XORs each byte with the one
	 * two places ahead. Near the end, that byte was already updated. Unknown modes return all
	 * zeros.
	 */
	public static byte[] scramble(byte[] bs, int mscr) {
		byte[] scr = new byte[bs.length];
		
		switch (mscr) {
			case 0: // ByteXor split
				for (int i = 0; i < bs.length; i++)
					scr[(i + 5) % bs.length] = (byte) (bs[i] ^ 0x25);   // +5 with xor 37
				for (int i = 0; i < bs.length; i++)
					scr[i] = (byte) (scr[i] ^ scr[(i + 2) % bs.length]); // +2 with xor scrambled data
				break;
		}
		
		return scr;
	}
	
	/**
	 * Overwrites bs. The XOR pass runs backwards to meet the updated bytes in the reverse of
	 * scramble's order.
	 */
	public static byte[] unscramble(byte[] bs, int mscr) {
		byte[] scr = new byte[bs.length];
		
		switch (mscr) {
			case 0: // ByteXor split
				for (int i = bs.length - 1; i >= 0; i--)
					bs[i] = (byte) (bs[i] ^ bs[(i + 2) % bs.length]); // +2 with xor scrambled data
				for (int i = 0; i < bs.length; i++)
					scr[i] = (byte) (bs[(i + 5) % bs.length] ^ 0x25);   // +5 with xor 37
				break;
		}
		
		return scr;
	}

	public static byte[] hexToBytes(String s) {
		// check for right size before
		if ((s.length() % 2) == 1) {
			// A trailing '0' keeps two characters per byte.
			s += "0";
		}
		// convert string to byte array
		byte[] bs = new byte[s.length() / 2];
		for (int i = 0; i < bs.length; i++) {
			bs[i] = (byte)(Byte.parseByte(s.substring(i << 1, (i << 1) + 1)) +
					 	(byte)(Byte.parseByte(s.substring((i << 1) + 1, (i << 1) + 2)) << 4));
		}
		
		return bs;
	}

	public static String bytesToHex(byte[] bs) {
		StringBuffer sb = new StringBuffer("");
		
		for (int i = 0; i < bs.length; i++) {
			// The low nibble is written first, so byte 0x1F becomes "F1".
			sb.append(String.valueOf(hexChars.charAt(bs[i] & 0x0F)));
			sb.append(String.valueOf(hexChars.charAt((bs[i] >> 4) & 0x0F)));
		}
		
		return sb.toString();
	}
	
	public static String encodeText(String s, int mcod) {
		
		if (s.length() == 0) {
			return s;
		}
		
		switch (mcod) {
			case 0:
				return new String(scramble(s.getBytes(), mcod));
			case 1:
				return bytesToHex(scramble(hexToBytes(s), 0));
			// Keeps two characters and rotates the rest left by the base-36 value of the second.
			// Example: "02ABCD" gives "02CDAB". Two or fewer characters come back unchanged.
			case 2:
				if (s.length() > 2) {
					StringBuffer sb = new StringBuffer(s.substring(0, 2));
					for (int i = 0; i < s.length() - 2; i++) 
						sb.append(s.charAt(2 + (i + a36Chars.indexOf(s.charAt(1))) % (s.length() - 2)));
					return sb.toString();
				}
		}
		
		return s;
	}

	public static String decodeText(String s, int mcod) {
		
		switch (mcod) {
			case 0:
				return new String(unscramble(s.getBytes(), mcod));
			case 1:
				return bytesToHex(unscramble(hexToBytes(s), 0));
			// Rotates right by the same amount, undoing encodeText mode 2. The kept prefix
			// supplies the same shift.
			case 2:
				if (s.length() > 2) {
					StringBuffer sb = new StringBuffer(s.substring(0, 2));
					int lnz = s.length() - 2; // length without prefix
					for (int i = 0; i < lnz; i++) 
						sb.append(s.charAt(2 + (i + lnz - a36Chars.indexOf(s.charAt(1)) % lnz) % lnz));
					return sb.toString();
				}
		}
		
		return s;
	}

	/** Converts number to base 36.
	 * @param n Number to translate
	 * @param digits minimal number of digits
	 * @return Base 36 code
	 */
	public static String toBase36(long n, int digits) {
		// Digits come out least significant first and are padded at the end, matching fromBase36.
		// Example: 37 with 3 digits gives "110". Zero or negative n gives only padding.
		StringBuffer sb = new StringBuffer(""); 
		
		// loop split divide value number by a36 char index
		while (n > 0) {
			sb.append(a36Chars.charAt((int) (n % 36)));
			n /= 36;
		}
		
		// fill with zeros up to digits length
		while (sb.length() < digits) sb.append("0");
		
		return sb.toString();
	}


	/** Converts base 36 code to a number.
	 * @param s Code string
	 * @return Converted number
	 */
	public static long fromBase36(String s) {
		// Characters outside 0-9 and A-Z, lowercase included, count as -1.
		long n = 0;
		int i = 0;
		long ci = 1;
		
		// loop split multiplication number by a36 char index
		while (i < s.length()) {
			n += ci * a36Chars.indexOf(s.charAt(i));
			i++;
			ci *= 36;
		}
		
		return n;
	}

	/** Pseudo-random text permutation.
	 * @param s String to permute
	 * @param seed not used
	 * @return Permuted string
	 */
	public static String permuteText(String s, int seed) {
		char[] s1;        // source array
		char[] res;       // working array
		int rLen;         // length of string
		// Ends as the largest 2^k - 1 not above rLen. Example: rLen 10 grows to 15, then halves to
		// 7.
		int rndNumMax = 1;
		
		// Works on a copy, so the result has the length of s.
		res = new char[(s1=s.toCharArray()).length];
		for (int i = 1; i < (rLen=s1.length) + 1; i++) res[i-1] = s1[i-1];

		// init round count
		while (rndNumMax < (rLen + 1)) rndNumMax = (rndNumMax << 1) | 1;
		rndNumMax >>= 1;

		// Starts at rLen + 1 - rndNumMax and steps by rLen - rndNumMax, or by 1 when that is zero.
		// Example: rLen 10 visits 4 then 1.
		for (int rndPos = rLen + 1 - rndNumMax; rndPos > 0;
				rndPos -= rLen - rndNumMax + (rLen - rndNumMax > 0 ? 0 : 1)) {
			int level = 0;
			for (int step = 4; step <= (rndNumMax + 1) << 1; step += 2) {
				int n = 0;
				int offset = 0;
				int walk = 0;
				int bit = 1;
				int span = (rndNumMax + 1) >> 1;
				while (n <= level) {
					int next;
					if (n >= level && (step >> 1) - 2 + (level << 1) - offset - (rndNumMax >> 1) <= 0) {
						// swap two characters and shift their digits by the position
						int rightIdx = rndPos + (step >> 1) - 3;
						int leftIdx = rndPos - 1 - (level << 1) + offset + (rndNumMax >> 1);
						char c1 = res[rightIdx];
						char c2 = res[leftIdx];
						char c3 = res[rightIdx];
						res[leftIdx] = c3;
						char swapped = res[rightIdx] = (char) (c1 + (c2 - c3));
						char shiftRight;
						if ((step >> 1) + (level << 1) - (rndNumMax >> 1) - offset - 2 == 0) {
							shiftRight = '\0';
						} else {
							int biasedRight = res[rightIdx] + 142;
							res[rightIdx] = shiftRight = (char) ((biasedRight % 10 + 10 + (rndPos - 3) % 10) % 10
									+ biasedRight / 10 * 10 - 142);
						}
						int biasedLeft = res[leftIdx] + 142;
						char shiftLeft = (char) ((biasedLeft % 10 + 10 + (rndPos - 3) % 10) % 10
								+ biasedLeft / 10 * 10 - 142);
						res[leftIdx] = shiftLeft;
						next = swapped + shiftRight + shiftLeft;
					} else {
						// walk right or left
						next = walk += ((((step >> 1) - 2) & bit) == 0 ? 1 : -1) * (span >> 1) + 2;
					}
					offset = next;
					n++;
					bit <<= 1;
					span >>= 1;
				}
				level += (step >> 1) == (2 << level) ? 1 : 0;
			}
		}

		// restore permuted characters
		for (int i = 1; i < rLen + 1; i++) s1[i-1] = res[i-1];

		return new String(s1);
	}

	/**
	 * Uses the default time zone. Milliseconds are unpadded, so 5 ms prints as ".5".
	 */
	public static String formatDate(Date dt) {
		// get date and time
		Calendar cd = Calendar.getInstance();
		cd.setTime(dt);
		int r_yyyy = cd.get(Calendar.YEAR);
		int r_mm = 1 + cd.get(Calendar.MONTH);
		int r_dd = cd.get(Calendar.DAY_OF_MONTH);
		int r_hh = cd.get(Calendar.HOUR_OF_DAY);
		int r_min = cd.get(Calendar.MINUTE);
		int r_ss = cd.get(Calendar.SECOND);
		int r_sss = cd.get(Calendar.MILLISECOND);

		return r_yyyy + "-" + (r_mm < 10 ? "0" : "") + r_mm +
				"-" + (r_dd < 10 ? "0" : "") + r_dd +
				" " + (r_hh < 10 ? "0" : "") + r_hh +
				":" + (r_min < 10 ? "0" : "") + r_min +
				":" + (r_ss < 10 ? "0" : "") + r_ss +
				"." + r_sss; 
	}
	
	/**
	 * A missing or empty property gives "", since charAt(-1) throws into the catch. Only one
	 * trailing ';' is removed.
	 */
	public static final String getTrimmedAppProperty(MIDlet midlet, String name) {
		String res;
		
		try {
			res = (midlet.getAppProperty(name) == null ? "" : midlet.getAppProperty(name));
			
			// trim last ';'
			if (res.charAt(res.length() - 1) == ';') {
				res = res.substring(0, res.length() - 1);
			}
			
			return res;
		} catch (Exception ex) {
			return "";
		}
		
	}
}
