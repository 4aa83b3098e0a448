/*
 * Static helpers used across the app. They cover blank-string checks, display-density bucket
 * names, capitalization, and ISO-8601 parsing and formatting through one shared formatter. They
 * also render friendly relative date strings, write a bitmap to external storage as JPEG, send a
 * local note-updated broadcast, and enable or disable all views below a group.
 */
package net.selnelia;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import net.selnelia.domain.DirtyObject;
import net.selnelia.domain.Note;

public class Util {

	/**
	 * One formatter is shared by toDate, toISOString and nowAsISO. The Z in the pattern writes a
	 * numeric offset such as +0200.
	 */
	@SuppressLint("SimpleDateFormat")
	private static final DateFormat ISO_DATE_FORMAT =
			new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

	/**
	 * Resets the shared formatter to the current default zone, but only when an instance is
	 * constructed.
	 */
	public Util() {
		ISO_DATE_FORMAT.setTimeZone(TimeZone.getDefault());
	}

	public static boolean isEmpty(String text) {
		// Whitespace-only text counts as empty, so "  " returns true.
		return text == null || text.trim().length() < 1;
	}

	public static String getDensityName(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		// Thresholds are checked from high to low and the first match wins. A density of 2.625
		// fails 4.0 and 3.0, passes 2.0 and gives "xhdpi"; 0.75 falls through to "ldpi".
		if (density >= 4.0) {
			return "xxxhdpi";
		}
		if (density >= 3.0) {
			return "xxhdpi";
		}
		if (density >= 2.0) {
			return "xhdpi";
		}
		if (density >= 1.5) {
			return "hdpi";
		}
		if (density >= 1.0) {
			return "mdpi";
		}
		return "ldpi";
	}

	public static String capitalize(String input) {
	    // Only the first character is uppercased, so "milk" becomes "Milk". Input needs at least
	    // one character for substring(0, 1).
	    return input.substring(0, 1).toUpperCase() + input.substring(1);
	}

	public static String nowAsISO() {
		return toISOString(new Date());
	}

	/**
	 * Throws ParseException when the text does not match the ISO pattern.
	 */
	public static Date toDate(String isoDate) throws ParseException {
		return ISO_DATE_FORMAT.parse(isoDate);
	}
	
	public static String toISOString(Date date) {
		return ISO_DATE_FORMAT.format(date);
	}

	/**
	 * Returns an empty string when the input cannot be parsed.
	 */
	public static String toLocaleFormat(String isoDate) {
		String s = "";
		try {
			Date date = toDate(isoDate);
			DateFormat dateFormat = DateFormat.getDateTimeInstance(
					   DateFormat.SHORT, DateFormat.SHORT);
			s = dateFormat.format(date);
		} catch (ParseException e) {
		}
		return s;
	}

    /**
     * A single Calendar is reused by every call to getFriendlyDateTime.
     */
    private static Calendar cal = Calendar.getInstance();

    /**
     * Format the date/time in a friendlier way, eg.<br/>
     * <li>Today at 11:00 AM</li>
     * <li>Yesterday at 12:00 AM</li>
     * <li>otherwise the short locale format</li>
     *
     * @param iso Date/time in ISO format
     */
    @SuppressLint("SimpleDateFormat")
    public static String getFriendlyDateTime(String iso, Context context) {
        // Comparing day-only strings ignores the time of day, so any moment on the same calendar
        // day matches.
        final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date date = toDate(iso);
            String time = DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
            String subject = DATE_FORMAT.format(date);
            Date now = new Date();
            cal.setTime(now);
            String today = DATE_FORMAT.format(now);
            // Calendar.add normalizes the result, so stepping back from the first day of a month
            // or year lands on the previous month's or year's last day.
            cal.add(Calendar.DAY_OF_YEAR, -1);
            String yesterDay = DATE_FORMAT.format(cal.getTime());
            // Both strings come from the same pattern and have equal length, so startsWith acts as
            // equality here.
            if (subject.startsWith(today)) {
                return context.getString(R.string.today_at, time);
            } else if (subject.startsWith(yesterDay)) {
                return context.getString(R.string.yesterday_at, time);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Reached for dates older than yesterday and after a parse failure, where toLocaleFormat
        // then returns an empty string.
        return toLocaleFormat(iso);
    }

	public static void writeFile(Bitmap bitmap) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// JPEG quality is 40 on a 0–100 scale. The fixed file name test.jpg in the external
		// storage root is reused, and FileOutputStream truncates an existing file.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 40, bytes);
		File f = new File(Environment.getExternalStorageDirectory() + File.separator + "test.jpg");
		try {
			f.createNewFile();
			FileOutputStream fo = new FileOutputStream(f);
			try {
				fo.write(bytes.toByteArray());
			} finally {
				fo.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

    /**
     * Broadcast locally that a note was updated.
     */
    public static void sendNoteUpdatedBroadcast(Context context) {
        // Receivers must register a filter with this action name and the Note class name as
        // category. LocalBroadcastManager delivers only within this process.
        Intent i = new Intent(DirtyObject.DirtyStatus.UPDATED.name());
        i.addCategory(Note.class.getName());
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    /**
     * Recursively enable/disable all children in a viewgroup
     * @param vg Group of child views to enable or disable
     */
    public static void enableDisableChildren(ViewGroup vg, boolean isEnabled) {
        // Depth-first: all descendants change, but vg itself keeps its own enabled state.
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            child.setEnabled(isEnabled);
            if (child instanceof ViewGroup) {
                enableDisableChildren((ViewGroup) child, isEnabled);
            }
        }
    }

}
