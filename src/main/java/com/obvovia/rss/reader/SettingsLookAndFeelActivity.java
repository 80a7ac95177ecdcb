package com.obvovia.rss.reader;

/**
 * The look-and-feel settings in a task entry of their own; the screen is chosen by the
 * "fragment" extra as in SettingsActivity.
 */
public class SettingsLookAndFeelActivity extends SettingsActivity {
}
