package com.ralnoro.webapp.themes;

/**
 * Thrown when the ThemesFactory instance is asked for before it has been
 * initialized; the message comes from the bundle through the given loader.
 */
public class ThemeInstanceException extends ThemeException {

    static final long serialVersionUID = -2402431371594781046L;

    public ThemeInstanceException(String bundleName, String key, Object[] args,
        ClassLoader loader) {
        super (key);
        setMessage (bundleName, key, args);
        setClassLoader (loader);
    }
}
