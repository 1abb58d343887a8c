package com.ralnoro.webapp.input.screening;

/**
 * Marks the objects whose String results are screened when ScreenUtils wraps
 * them in a screening proxy.
 */
public interface Screenable {
}
