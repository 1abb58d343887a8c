package com.ralnoro.webapp.themes.components;

import com.ralnoro.webapp.themes.Theme;
import com.ralnoro.webapp.themes.ThemeException;

import org.xml.sax.InputSource;

/**
 * Keeps the themes of the themes registry; a component of the servlet context.
 */
public interface ThemesManager {

	boolean isValidTheme(String name);

	/**
	 * @return the theme, or null if name is not valid
	 */
	Theme getTheme(String name);

	/**
	 * Adds the theme definitions of one descriptor file.
	 * @param source the descriptor
	 * @param urlPrefix the prefix by which the theme resources are addressed
	 */
	void addThemeDef(InputSource source, String urlPrefix) throws ThemeException;
}
