package com.jalnovio.base;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.View;

import com.britevio.musicpa.R;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Static helpers: display units, view geometry, searching and summing arrays, strings, file names
 * and dates. The nearest searches scan the whole array, so it may be sorted either way; on a tie
 * the first element wins.
 */
public final class BaseUtils {

	public static float DpToPx(Resources res, float dp) {
		return dp * res.getDisplayMetrics().density;
	}

	public static float PxToDp(Resources res, float px) {
		return px / res.getDisplayMetrics().density;
	}

	/**
	 * Returns a new Point with the display width and height in px for the current orientation.
	 */
	public static Point getScreenSize(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return new Point(dm.widthPixels, dm.heightPixels);
	}

	public static float getScreenDiagonalInch(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return (float) Math.hypot(dm.widthPixels / dm.xdpi, dm.heightPixels / dm.ydpi);
	}

	/**
	 * Returns the top-left of child as seen inside ancestor, after all scrolling in between.
	 */
	public static Point getRelativePosition(View child, View ancestor) {
		int[] c = new int[2];
		int[] a = new int[2];
		child.getLocationInWindow(c);
		ancestor.getLocationInWindow(a);
		return new Point(c[0] - a[0], c[1] - a[1]);
	}

	/**
	 * Sets out to the bounds of child in the coordinates of the parent's parent.
	 */
	public static void getNestedRect(Rect out, View parent, View child) {
		child.getHitRect(out);
		out.offset(parent.getLeft(), parent.getTop());
	}

	/**
	 * Grows the rect by d on every side; a negative d shrinks it.
	 */
	public static void inflate(Rect r, int d) {
		r.inset(-d, -d);
	}

	public static void inflate(RectF r, float d) {
		r.inset(-d, -d);
	}

	public static int indexOfNearest(double value, double[] values) {
		int idx = 0;
		for (int i = 1; i < values.length; i++)
			if (Math.abs(values[i] - value) < Math.abs(values[idx] - value))
				idx = i;
		return idx;
	}

	public static double nearest(double value, double[] values) {
		return values[indexOfNearest(value, values)];
	}

	public static float nearest(float[] values, float value) {
		float best = values[0];
		for (float v : values)
			if (Math.abs(v - value) < Math.abs(best - value))
				best = v;
		return best;
	}

	/**
	 * Returns (index, value) of the first largest element.
	 */
	public static PointD Max(double[] a) {
		int idx = 0;
		for (int i = 1; i < a.length; i++)
			if (a[i] > a[idx])
				idx = i;
		return new PointD(idx, a[idx]);
	}

	public static PointD Max(short[] a) {
		int idx = 0;
		for (int i = 1; i < a.length; i++)
			if (a[i] > a[idx])
				idx = i;
		return new PointD(idx, a[idx]);
	}

	public static double MaxArray(double[] a) {
		return Max(a).y;
	}

	public static int MaxArray(short[] a) {
		return (int) Max(a).y;
	}

	public static int MinArray(short[] a) {
		int min = a[0];
		for (short v : a)
			if (v < min)
				min = v;
		return min;
	}

	public static double Sum(double[] a) {
		double sum = 0;
		for (double v : a)
			sum += v;
		return sum;
	}

	/**
	 * Returns the smallest power of two not below n.
	 */
	public static int NearestPow2(int n) {
		int p = 1;
		while (p < n)
			p <<= 1;
		return p;
	}

	public static int[] asArray(List<Integer> list) {
		int[] a = new int[list.size()];
		for (int i = 0; i < a.length; i++)
			a[i] = list.get(i);
		return a;
	}

	public static boolean arrayEquals(int[] a, int[] b) {
		return Arrays.equals(a, b);
	}

	/**
	 * Null-safe: two nulls are equal.
	 */
	public static boolean StringEquals(String a, String b) {
		return Objects.equals(a, b);
	}

	private static final int[] RomanValues = { 1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1 };
	private static final String[] RomanDigits = { "M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I" };

	public static String toRoman(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < RomanValues.length; i++)
			while (n >= RomanValues[i]) {
				sb.append(RomanDigits[i]);
				n -= RomanValues[i];
			}
		return sb.toString();
	}

	/**
	 * Makes s a valid file name: path separators, characters that file systems reject and control
	 * characters become '_'.
	 */
	public static String sanitize(String s) {
		return s.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
	}

	/**
	 * Like sanitize, but gives fallback for a null or empty s.
	 */
	public static String safeSanitize(String s, String fallback) {
		if (s == null || s.isEmpty())
			return fallback;
		return sanitize(s);
	}

	/**
	 * Formats millis with pattern. When relative, today's and yesterday's dates give the words
	 * for them instead.
	 */
	public static String formatDate(Context c, long millis, String pattern, boolean relative) {
		Date date = new Date(millis);
		if (relative) {
			SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
			String d = day.format(date);
			Calendar cal = Calendar.getInstance();
			if (d.equals(day.format(cal.getTime())))
				return c.getString(R.string.today);
			cal.add(Calendar.DATE, -1);
			if (d.equals(day.format(cal.getTime())))
				return c.getString(R.string.yesterday);
		}
		return new SimpleDateFormat(pattern).format(date);
	}
}
