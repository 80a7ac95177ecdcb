/*
 * Keeps the app's chosen theme in static fields and applies it to activities. applyTheme reads the
 * stored theme preference, picks the light or dark style of one of two families, and records that
 * style and its color resource ids for the family checks to read later. Relaunching an activity
 * makes a changed choice take effect.
 */
package theme;

import app.feed.AppPreferences;

import android.app.Activity;
import android.content.Intent;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import com.obvovia.rss.reader.R;

public abstract class ThemeHelper {

	/**
	 * Style resource id set by the last applyTheme call; until then it is zero, so both family
	 * checks return false.
	 */
	public static int currentTheme;

	public static int accentColor;
	public static int statusBarColor;
	public static int windowBackground;

	public static void recreateWithTheme(Activity activity) {
		restartActivity(activity, true);
	}

	public static void restartActivity(Activity activity, boolean isAnim) {
		activity.finish();
		Intent intent = activity.getIntent();
		// Reuses the original intent and adds a changeTheme flag for the new instance.
		intent.putExtra("changeTheme", true);
		activity.startActivity(intent);
		// With isAnim false, the enter and exit transitions are disabled.
		if (!isAnim) activity.overridePendingTransition(0, 0);
	}

	public static int resolveThemeColor(Activity activity, int resid) {
		TypedValue typedValue = new TypedValue();
		activity.getTheme().resolveAttribute(resid, typedValue, true);
		// Holds the resolved value, a color int for color attributes; if the attribute is not
		// found it stays 0.
		return typedValue.data;
	}

	public static boolean isSecondaryTheme() {
		return currentTheme == R.style.SecondaryDark || currentTheme == R.style.Secondary;
	}

	public static boolean isTertiaryTheme() {
		return currentTheme == R.style.TertiaryDark || currentTheme == R.style.Tertiary;
	}

	public static void applyTheme(Activity activity, boolean isNight) {
		String themeValue = AppPreferences.getTheme(null, activity);

		String codeValue = activity.getString(R.string.code);
		String codeValue2 = activity.getString(R.string.code2);
		if (themeValue.equals(codeValue)) {
			currentTheme = isNight ? R.style.TertiaryDark : R.style.Tertiary;
			accentColor = R.color.accentTertiary;
			statusBarColor = R.color.colorPrimaryTertiary;
			windowBackground = R.color.window_background_tertiary;
		} else if (themeValue.equals(codeValue2)) {
			currentTheme = isNight ? R.style.SecondaryDark : R.style.Secondary;
			accentColor = R.color.accentSecondary;
			statusBarColor = R.color.colorPrimarySecondary;
			windowBackground = R.color.window_background_secondary;
		} else {
			currentTheme = isNight ? R.style.TertiaryDark : R.style.Tertiary;
			accentColor = R.color.accentTertiary;
			statusBarColor = R.color.colorPrimaryTertiary;
			windowBackground = R.color.window_background_tertiary;
		}
		activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, statusBarColor));
		activity.getWindow().setBackgroundDrawableResource(windowBackground);
		// setTheme affects only views inflated afterward, so this call needs to come before the
		// content view is set.
		activity.setTheme(currentTheme);
	}

}
