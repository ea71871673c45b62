package com.galvarix.casa;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Helpers shared by the activities.
 */
public class Utils {

	/**
	 * Reads a server response into one string, its lines joined without line breaks.
	 *
	 * @param is Stream representing server response
	 * @return StringBuilder containing the whole response
	 * @throws IOException
	 */
	public static StringBuilder inputStreamToString(InputStream is) throws IOException {
		String line;
		StringBuilder total = new StringBuilder();
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		while ((line = rd.readLine()) != null) {
			total.append(line);
		}
		return total;
	}
}
