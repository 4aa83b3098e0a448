/*
 * Static constants read elsewhere: a debug flag, a user name and password pair, rate-prompt
 * thresholds in launches and days, and a 5000 ms request timeout.
 */
package net.selnelia;

public class Config {
	public static final boolean GA_IS_DEBUG = false;
	
	public static final String AUTH_USER = "apiuser";
	public static final String AUTH_PWD = "YOUR_AUTH_PASSWORD";
	
	public static final int NUM_LAUNCHES_BEFORE_RATE_PROMPT = 10;
	public static final int NUM_DAYS_BEFORE_RATE_PROMPT = 5;
	
	public static final int NETWORK_REQUEST_TIMEOUT_MS = 5000;
}
