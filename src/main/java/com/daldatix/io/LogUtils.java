/*
 * Rewrites every dotted IPv4 address in log text into a scrambled address, or back again.
 * replaceIPs works file to file and replaceIps on a string; both pass each line to
 * processIpsInLine, which finds addresses with IPV4_PATTERN, turns them into a 32-bit long,
 * scrambles or unscrambles it and formats it as dotted text again. Scrambling XORs with KEY and
 * then reverses the four bytes; unscrambling does the reverse.
 */
package com.daldatix.io;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogUtils {


	/**
	 * XOR mask shared by encryptIPAddress and decryptIPAddress; output scrambled with one value is
	 * only restored with the same value.
	 */
	private static final long KEY = 444083772;

	/**
	 * Matches dotted IPv4 text with each octet from 0 to 255; it does not match inside longer digit
	 * runs.
	 */
	public static final Pattern IPV4_PATTERN = Pattern.compile("(?<![0-9])(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)(?![0-9])");


	public enum Action {
		ENCRYPT, DECRYPT
	}

	/**
	 * reads a log file, replaces real IPs with fake IPs (or the other way
	 * around, according to action argument) and writes out the results to
	 * another file
	 * 
	 * @param logFileName
	 * @param outputFileName
	 */
	public static void replaceIPs(String logFileName, String outputFileName, Action action) throws IOException {

		BufferedReader br = null;
		BufferedWriter bw = null;

		// <origIP as String, origIP as long>
		final Map<String, Long> iPStringToLongCache = new HashMap<String, Long>();
		// <origIP as long, fakeIP as String>

		final Map<Long, String> iPLongToStringCache = new HashMap<Long, String>();

		// Both maps are fresh for each call and only save repeated parsing and scrambling; the
		// output would be the same without them.
		try {

			FileInputStream fstream = new FileInputStream(logFileName);
			FileOutputStream ostream = new FileOutputStream(outputFileName);
			br = new BufferedReader(new InputStreamReader(fstream, Charset.forName("UTF-8")));
			bw = new BufferedWriter(new OutputStreamWriter(ostream, Charset.forName("UTF-8")));

			String strInputLine;
			while ((strInputLine = br.readLine()) != null) {
				String processedLine = processIpsInLine(strInputLine, action, iPLongToStringCache, iPStringToLongCache);
				bw.write(processedLine);
				bw.newLine();
				// Flushing per line puts each finished line in the file even if a later line
				// fails.
				bw.flush();
			}

		} catch (Exception e) {
			System.err.println("Error: " + e.getMessage());
			throw e;
		} finally {
			close(br);
			close(bw);
		}

	}

	public static String replaceIps(String src, Action action) throws IOException {

		StringBuilder outputBuilder = new StringBuilder();

		// <origIP as String, origIP as long>
		final Map<String, Long> iPStringToLongCache = new HashMap<String, Long>();
		// <origIP as long, fakeIP as String>

		final Map<Long, String> iPLongToStringCache = new HashMap<Long, String>();

		try {

			String newLine = "";
			// split drops trailing empty strings, so trailing blank lines vanish; the lines left
			// are rejoined with a single \n and no final newline.
			for (String strInputLine : src.split("\n")) {
				String processedLine = processIpsInLine(strInputLine, action, iPLongToStringCache, iPStringToLongCache);
				outputBuilder.append(newLine).append(processedLine);
				newLine = "\n";
			}

		} catch (Exception e) {
			// Unlike replaceIPs, a failure is only printed and the text built so far is returned.
			System.err.println("Error: " + e.getMessage());
		}

		return outputBuilder.toString();
	}

	protected static String processIpsInLine(String strInputLine, Action action, final Map<Long, String> iPLongToStringCache,
			final Map<String, Long> iPStringToLongCache) {
		StringBuilder strOutputLine = new StringBuilder();

		Matcher matcher = LogUtils.IPV4_PATTERN.matcher(strInputLine);

		//that's the index where the last match ends. It's where to start copying the input line from.
		int prevEnd = 0;
		while (matcher.find()) {
			strOutputLine.append(strInputLine.substring(prevEnd, matcher.start()));

			//ok, match = integer IP separated by dots, replace this
			String originalIpAsString = strInputLine.substring(matcher.start(), matcher.end());

			long origIP;
			if (iPStringToLongCache.containsKey(originalIpAsString)) {
				origIP = iPStringToLongCache.get(originalIpAsString);
			} else {
				origIP = LogUtils.IPStringToLong(originalIpAsString);
				iPStringToLongCache.put(originalIpAsString, origIP);
			}

			String newIP;
			switch (action) {
				case ENCRYPT:
					// Only the scrambling direction is cached by numeric address; DECRYPT
					// recomputes each time.
					if (iPLongToStringCache.containsKey(origIP)) {
						newIP = iPLongToStringCache.get(origIP);
					} else {
						newIP = IPLongToString(encryptIPAddress(origIP));
						iPLongToStringCache.put(origIP, newIP);
					}
					break;
				case DECRYPT:
					newIP = IPLongToString(decryptIPAddress(origIP));
					break;
				default:
					throw new UnsupportedOperationException(action.name());
			}

			strOutputLine.append(newIP);

			prevEnd = matcher.end();
		}

		strOutputLine.append(strInputLine.substring(prevEnd));
		return strOutputLine.toString();
	}

	private static void close(BufferedWriter bw) {
		if (bw != null) {
			try {
				bw.close();
			} catch (IOException e) {

			}
		}
	}

	private static void close(BufferedReader br) {
		if (br != null) {
			try {
				br.close();
			} catch (IOException e) {

			}
		}
	}

	public static long encryptIPAddress(long originalIP) {
		long mid = xorWithKey(originalIP, KEY);
		return reverseIPBytes(mid);
	}

	private static long xorWithKey(long original, long key) {
		return key ^ original;
	}

	private static long reverseIPBytes(long original) {
		final long LSB_BYTE_MASK = 0x000000FF;
		long result = 0;
		for (int i = 0; i < 4; ++i) {
			result += (original & LSB_BYTE_MASK) << ((3 - i) * 8);
			original >>= 8;
		}

		return result;
	}

	/**
	 * Reverses the bytes first and XORs after, undoing encryptIPAddress step by step since each
	 * step is its own inverse.
	 */
	public static long decryptIPAddress(long encryptedIP) {
		long mid = reverseIPBytes(encryptedIP);
		return xorWithKey(mid, KEY);
	}

	public static long IPStringToLong(String IP) {
		long result = 0;
		String[] nums = IP.split("\\.");
		for (String num : nums) {
			result <<= 8;
			result += Long.parseLong(num);
		}

		return result;
	}

	/**
	 * Fills the octets from the last one backwards, each as the value mod 256, then joins them
	 * with dots; 167772161 gives 10.0.0.1.
	 */
	public static String IPLongToString(long IPint) {
		StringBuilder result = new StringBuilder();
		String[] nums = new String[4];
		for (int i = 3; i >= 0; --i) {
			nums[i] = Long.toString(IPint % 256);
			IPint >>= 8;
		}

		for (int i = 0; i < nums.length; ++i) {
			result.append(nums[i]);
			if (i != nums.length - 1) {
				result.append(".");
			}
		}
		return result.toString();
	}
	
	public static void main(String[] args) throws IOException {
		// Scrambles a log, then unscrambles that result into a third file, so the last file can be
		// compared with the first.
		LogUtils.replaceIPs("logs/daldatix.log", "logs/daldatix_fake_ips.log", Action.ENCRYPT);
		LogUtils.replaceIPs("logs/daldatix_fake_ips.log", "logs/daldatix_fake_ips.log.out", Action.DECRYPT);
	}
}
