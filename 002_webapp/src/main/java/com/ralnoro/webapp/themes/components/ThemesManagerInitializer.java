package com.ralnoro.webapp.themes.components;

import com.ralnoro.webapp.themes.ThemeException;

import java.util.Map;

/**
 * Reads the theme content into a ThemesManager.
 */
public interface ThemesManagerInitializer {

	ThemesManager getThemesFactory();

	void init() throws ThemeException;

	boolean isFinished();

	boolean isRunning();

	void setParams(Map params) throws IllegalArgumentException;

	/**
	 * Called by each reading task when it has ended, whatever its outcome.
	 */
	void initTaskComplete();

	/**
	 * Returns once the reading has finished; at once if it never started.
	 */
	void waitForFinish();
}
