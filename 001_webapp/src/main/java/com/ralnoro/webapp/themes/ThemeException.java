package com.ralnoro.webapp.themes;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Thrown when themes cannot be read or used. After setMessage the message
 * comes from the named resource bundle.
 */
public class ThemeException extends Exception {

    static final long serialVersionUID = 3190826465121453417L;

    private String _bundleName = null;

    private String _key = null;

    private Object[] _args = null;

    private transient ClassLoader _loader = ThemeException.class.getClassLoader ();

    public ThemeException(String message) {
        super (message);
    }

    public ThemeException(String message, Throwable cause) {
        super (message, cause);
    }

    /**
     * Takes the message from the bundle: the string under key, formatted
     * with args.
     */
    public void setMessage(String bundleName, String key, Object[] args) {
        _bundleName = bundleName;
        _key = key;
        _args = args;
    }

    void setClassLoader(ClassLoader loader) {
        _loader = loader;
    }

    public String getMessage() {
        if (_key == null) {
            return super.getMessage ();
        }
        ResourceBundle bundle = ResourceBundle.getBundle (_bundleName,
            Locale.getDefault (), _loader);
        return MessageFormat.format (bundle.getString (_key), _args);
    }
}
