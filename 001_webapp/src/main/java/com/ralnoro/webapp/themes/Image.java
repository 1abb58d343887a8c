package com.ralnoro.webapp.themes;

import java.io.Serializable;

/**
 * One image of a theme, made from the values that ThemesFactory parses:
 * [0] name, [1] description, [2] path, [3] appliesTo, [4] altTextKey,
 * [5] width, [6] height, [7] file.
 */
public class Image implements Serializable {

    static final long serialVersionUID = 6064316178404458702L;

    private final String[] _values;

    Image(String[] values) {
        _values = values;
    }

    /**
     * Returns the file value of the image as written in the theme.
     */
    public String getFile() {
        return _values[7];
    }
}
