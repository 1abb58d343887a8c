package com.ralnoro.webapp.themes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A theme, made from the map that ThemesFactory fills while it parses the
 * theme's definitions.
 */
public class Theme implements Serializable {

    static final long serialVersionUID = -4437725017432771470L;

    private final Map _map;

    Theme(Map map) {
        _map = map;
    }

    public String getName() {
        return (String) _map.get ("name");
    }

    public String getLabel() {
        return (String) _map.get ("label");
    }

    /**
     * Returns the named image, or null when the theme has none of that name.
     */
    public Image getImage(String name) {
        String[] values = (String[]) ((Map) _map.get ("imageMap")).get (name);
        return values == null ? null : new Image (values);
    }

    /**
     * Returns the hrefs of the style sheets for the media (SCREEN, PRINTER,
     * ...), in their order: URL prefix, URI path, style directory and file.
     */
    public List getStyleSheets(String media) {
        List sheets = new ArrayList ();
        Iterator it = ((Map) _map.get ("styleMap")).values ().iterator ();
        while (it.hasNext ()) {
            String[] sheet = (String[]) it.next ();
            if (media.equals (sheet[3])) {
                sheets.add (sheet);
            }
        }
        Collections.sort (sheets, Comparator.comparingInt (Theme::order));

        StringBuffer base = new StringBuffer ();
        String uripath = (String) _map.get ("uripath");
        append (base, (String) _map.get ("URLprefix"), uripath == null ? "/" : "");
        append (base, uripath, "/");
        append (base, (String) ((Map) _map.get ("directories")).get ("STYLE"), "/");
        List retval = new ArrayList ();
        for (int i = 0; i < sheets.size (); i ++) {
            retval.add (base + ((String[]) sheets.get (i))[4]);
        }
        return retval;
    }

    private static void append(StringBuffer buf, String part, String separator) {
        if (part != null) {
            buf.append (part).append (separator);
        }
    }

    // a sheet without an order comes after those with one
    private static int order(Object sheet) {
        String order = ((String[]) sheet)[2];
        return order == null ? Integer.MAX_VALUE : Integer.parseInt (order);
    }
}
