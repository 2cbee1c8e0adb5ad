/*
 * Static helpers for colour arithmetic on ARGB ints, case-insensitive edit distance, random
 * strings, IPv4 and MAC text, and lookups of resources, connectivity and the current activity
 * through App. darkenColor and lightenColor keep the input alpha. blendColors returns an opaque
 * colour.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.core.App;

import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceUtils {
	/**
	 * Each channel is lowered through brightenChannel with a negated factor; for example, 200 at
	 * 0.25 becomes 150.
	 */
	public static int darkenColor(int colorInt, double darkenPercent) {
		int red = Color.red(colorInt);

		int green = Color.green(colorInt);

		int blue = Color.blue(colorInt);

		red = brightenChannel(red, -darkenPercent);
		green = brightenChannel(green, -darkenPercent);
		blue = brightenChannel(blue, -darkenPercent);

		return Color.argb(Color.alpha(colorInt), red, green, blue);
	}

	/**
	 * @param colorInt       The colour to lighten
	 * @param lightenPercent How much. from 0 to 1
	 */
	public static int lightenColor(int colorInt, float lightenPercent) {
		// Moves each channel toward 255 by the given fraction; for example, red 100 at 0.5 gives
		// (50/255 + 0.5)*255 = 177.5, truncated to 177.
		int red = (int) ((Color.red(colorInt) * (1 - lightenPercent) / 255 + lightenPercent) * 255);
		int green = (int) ((Color.green(colorInt) * (1 - lightenPercent) / 255 + lightenPercent) * 255);
		int blue = (int) ((Color.blue(colorInt) * (1 - lightenPercent) / 255 + lightenPercent) * 255);
		return Color.argb(Color.alpha(colorInt), red, green, blue);
	}

	/**
	 * color is weighted by f and c by 1 - f; for example, reds 200 and 100 at f 0.25 give 50 + 75
	 * = 125.
	 */
	public static int blendColors(int color, int c, float f) {
		return Color.rgb(
				(int) (Color.red(c) * (1 - f) + Color.red(color) * f),
				(int) (Color.green(c) * (1 - f) + Color.green(color) * f),
				(int) (Color.blue(c) * (1 - f) + Color.blue(color) * f)
		);
	}

	/**
	 * Uses a single row of costs. Before costs[j] is overwritten, nw keeps the previous row's
	 * diagonal cell. For example, "Kitten" and "sitting" give 3.
	 */
	public static int levenshteinDistance(String a, String b) {
		a = a.toLowerCase();
		b = b.toLowerCase();
		int[] costs = new int[b.length() + 1];
		for (int j = 0; j < costs.length; j++)
			costs[j] = j;
		for (int i = 1; i <= a.length(); i++) {
			costs[0] = i;
			int nw = i - 1;
			for (int j = 1; j <= b.length(); j++) {
				int cj = Math.min(1 + Math.min(costs[j], costs[j - 1]), a.charAt(i - 1) == b.charAt(j - 1) ? nw : nw + 1);
				nw = costs[j];
				costs[j] = cj;
			}
		}
		return costs[b.length()];
	}

	public static Activity currentActivity() {
		return App.getMainActivity();
	}

	public static String randomAlphanumeric(int length) {
		String valid = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
		StringBuilder builder = new StringBuilder();
		Random random = new Random();
		while (builder.length() < length) {
			// nextFloat is below 1, so the index stays within 0 to 35.
			int index = (int) (random.nextFloat() * valid.length());
			builder.append(valid.charAt(index));
		}
		return builder.toString();
	}

	public static String longToIp(long ipLong) {
		// Reads the octets from the high byte to the low byte; for example, 167772161 gives
		// 10.0.0.1. ipToLong does the reverse.
		long b1 = (ipLong >> 24) & 0xFF;
		long b2 = (ipLong >> 16) & 0xFF;
		long b3 = (ipLong >> 8) & 0xFF;
		long b4 = ipLong & 0xFF;
		return b1 + "." + b2 + "." + b3 + "." + b4;
	}

	public static String extractHost(String url) {
		// Takes the third slash-separated piece, which comes after "scheme:" and an empty piece,
		// and returns its first dot-separated label. Input with fewer than two slashes throws.
		String[] split = url.split("/");
		split = split[2].split("\\.");
		return split[0];
	}

	public static int brightenChannel(int channel, double brightenPercent) {
		// Clamps only at 255. A negative percent lowers the channel, which is how darkenColor uses
		// it.
		return (int) Math.min(channel + (brightenPercent * channel), 255);
	}

	public static long ipToLong(String str) {
		String[] arr = str.split("\\.");
		long ipLong = 0;
		for (int i = 0; i < arr.length; ++i) {
			int value = Integer.parseInt(arr[i]);
			ipLong += value * Math.pow(256, 3 - i);
		}
		return ipLong;
	}

	public static String currentTimeString() {
		return TimeUtils.nowMillis() + "";
	}

	public static String randomDigits(int length) {
		String valid = "1234567890";
		StringBuilder builder = new StringBuilder();
		Random random = new Random();
		while (builder.length() < length) {
			int index = (int) (random.nextFloat() * valid.length());
			builder.append(valid.charAt(index));
		}
		return builder.toString();
	}

	public static String resourceNameOf(int id) {
		return App.getActivity().getResources().getResourceEntryName(id);
	}

	public static boolean isNetworkConnected() {
		ConnectivityManager connectivityManager
				= (ConnectivityManager) App.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// Any active network the system reports counts as connected.
		return activeNetworkInfo != null;
	}

	public static boolean isTrueFlag(String status) {
		return "1".equals(status);
	}

	public static String resourceString(int resourceId) {
		return App.getActivity().getResources().getString(resourceId);
	}

	public static boolean isValidIpv4(String ip) {
		try {
			if (ip == null || ip.isEmpty()) {
				return false;
			}

			String[] parts = ip.split("\\.");
			if (parts.length != 4) {
				return false;
			}

			for (String part : parts) {
				int value = Integer.parseInt(part);
				if (value < 0 || value > 255) {
					return false;
				}
			}
			// split drops a trailing empty piece, so "1.2.3.4." still gives four parts and is
			// rejected only by this check.
			return !ip.endsWith(".");
		} catch (NumberFormatException ex) {
			return false;
		}
	}

	public static boolean isValidMac(String mac) {
		String expression =
				"[0-9a-fA-F]{2}[:-]" +
						"[0-9a-fA-F]{2}[:-]" +
						"[0-9a-fA-F]{2}[:-]" +
						"[0-9a-fA-F]{2}[:-]" +
						"[0-9a-fA-F]{2}[:-]" +
						"[0-9a-fA-F]{2}";

		final Pattern pattern = Pattern.compile(expression);
		// matches() needs the whole string to fit: six hex pairs whose colon or dash separators
		// may be mixed.
		final Matcher matcher = pattern.matcher(mac);
		return matcher.matches();
	}
}
