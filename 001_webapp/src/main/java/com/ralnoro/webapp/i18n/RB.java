package com.ralnoro.webapp.i18n;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Looks up the localized strings of the web application libraries in the
 * bundle com.ralnoro.webapp.i18n.Resources.
 */
public final class RB {

  private static final String BUNDLE_NAME = "com.ralnoro.webapp.i18n.Resources";

  private RB() {
  }

  /**
   * Returns the string for the key in the default locale.
   * 
   * @param key the resource key
   */
  public static String getStringResource(String key) {
    return getStringResource(key, Locale.getDefault());
  }

  /**
   * Returns the string for the key in the given locale.
   * 
   * @param key the resource key
   * @param locale the locale to look up
   */
  public static String getStringResource(String key, Locale locale) {
    return ResourceBundle.getBundle(BUNDLE_NAME, locale).getString(key);
  }
}
