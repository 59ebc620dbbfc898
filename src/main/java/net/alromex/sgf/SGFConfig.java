package net.alromex.sgf;

import java.io.Serializable;

public class SGFConfig implements Serializable {

	/*
	 * Properties from original SGF file.
	 */
	// Version of the application that last wrote the file
	private String applicationVersion;

	// Name of the application that last wrote the file
	private String applicationName;

	// File format
	private int fileFormat;

	// Indicates that the file was written by CGoban 2
	private boolean cgobanFlag;

	// Whether to ignore circle markup written by CGoban 2.x
	private int ignoreCGobanCircle =
		SGFSettings.CGOBAN2_CIRCLE_ALWAYS;

	/**
	 * Returns if CGoban circle markup is to be ignored now, depending on the
	 * preference and on whether the game was written by CGoban 2.
	 *
	 * @return True if CGoban circles should be ignored, false otherwise
	 */
	public boolean getIgnoreCGobanCircleNow() {
		// Only the NONE and ALWAYS values decide on their own. Any other value, including
		// CGOBAN2_CIRCLE_WHEN_CGOBAN, defers to whether the game was written by CGoban 2.
		if (ignoreCGobanCircle == SGFSettings.CGOBAN2_CIRCLE_NONE) {
			return false;
		} else if (ignoreCGobanCircle == SGFSettings.CGOBAN2_CIRCLE_ALWAYS) {
			return true;
		} else {
			return isCGoban2();
		}
	}

	/**
	 * Set the name of the application that last wrote the file.
	 *
	 * @param name New application name
	 */
	public void setApplicationName(String name) {
		applicationName = name;
		// The flag is recomputed on every name change, so isCGoban2 always follows the latest
		// name. The match ignores case, and a null name gives false.
		cgobanFlag = applicationName != null
			&& applicationName.equalsIgnoreCase("cgoban2");
	}

	/**
	 * Returns the name of the application that last wrote the file.
	 *
	 * @return The name of the application that last wrote the file
	 */
	public String getApplicationName() {
		return applicationName;
	}

	/**
	 * Returns the version number of the application that last wrote the file.
	 *
	 * @return The version number of the application that last wrote the file
	 */
	public String getApplicationVersion() {
		return applicationVersion;
	}

	/**
	 * Returns the file format.
	 *
	 * @return The file format
	 */
	public int getFileFormat() {
		return fileFormat;
	}

	/**
	 * Returns the current CGoban2 ignore preference.
	 *
	 * @return The CGoban2 ignore preference.
	 */
	public int getIgnoreCGobanCircle() {
		return ignoreCGobanCircle;
	}

	/**
	 * Returns true if game was written by CGoban2.
	 *
	 * @return True if the application name is CGoban2
	 */
	public boolean isCGoban2() {
		return cgobanFlag;
	}

	/**
	 * Change the version number of the application.
	 *
	 * @param string
	 *            New version number.
	 */
	public void setApplicationVersion(String string) {
		applicationVersion = string;
	}

	/**
	 * Change the file format.
	 *
	 * @param i
	 *            The new file format.
	 */
	public void setFileFormat(int i) {
		fileFormat = i;
	}

	/**
	 * Set the preference for ignoring the circle markup in a game loaded from
	 * CGoban2.
	 *
	 * @param ignoreCircle
	 *            The new preference.
	 */
	public void setIgnoreCGobanCircle(int ignoreCircle) {
		ignoreCGobanCircle = ignoreCircle;
	}
}
