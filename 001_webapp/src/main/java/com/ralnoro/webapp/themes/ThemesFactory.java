package com.ralnoro.webapp.themes;

import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.webapp.i18n.RB;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The ThemesFactory parses theme XML files, collecting the various theme items
 * (images, templates, styles) that make up each theme.
 * 
 * <p>Example of ThemesFactory Usage: 
 * <pre>
 * import com.ralnoro.webapp.themes.ThemesFactory;
 * ThemesFactory tf = ThemesFactory.getInstance ();
 * </pre>
 *
 * @see com.ralnoro.webapp.themes.ThemeManager
 */

public final class ThemesFactory implements Serializable {

    static final long serialVersionUID = - 8851409190275153566L;

    /**
     * ResourceBundle lookup key prefix "ThemesFactory."
     */
    public static final String RB_KEY = "ThemesFactory.";

    /**
     * System Id used to match the DTD in the XML theme files.
     */
    public static final String SYSTEM_ID = "http://www.vendor.example/webapp/themes.dtd";

    /**
     * Key referencing the url where the dtd is located.
     */
    public static final String THEME_DTD_URL = "theme-descriptor-url";

    /**
     * Maximum number of attempts to fetch the theme content.
     */
    public static int MAXIMUM_RETRIES_20 = 20;

    /**
     * Maximum number of attempts to fetch the theme content.
     */
    public static int MAXIMUM_RETRIES_30 = 30;

    /**
     * Maximum number of attempts to fetch the theme content.
     */
    public static int MAXIMUM_RETRIES_40 = 40;

    /**
     * Amount of time to wait between fetch attempts.
     */
    public static int SLEEP_TIME_2000 = 2000;

    /**
     * Amount of time to wait between fetch attempts.
     */
    public static int SLEEP_TIME_4000 = 4000;

    /**
     * Amount of time to wait between fetch attempts.
     */
    public static int SLEEP_TIME_6000 = 6000;

    /**
     * Each flag is set when its element starts. It is cleared once that element's attributes are
     * taken, or at its end tag.
     */
    private boolean _styles = false;

    private boolean _styleSheet = false;

    private boolean _images = false;

    private boolean _image = false;

    private boolean _templates = false;

    private boolean _template = false;

    private boolean _theme = false;

    // holds the data of the current 'image' element
    private String[] imageArray = null;

    // holds the data of the current 'stylesheet' element
    private String[] styleArray = null;

    // holds the data of the current 'template' element
    private String[] templateArray = null;

    /**
     * These point at the maps of the theme being parsed. allMaps maps theme name to its raw map,
     * and allThemes maps name to the built Theme.
     */
    private HashMap directories = null;

    private HashMap imageMap = null;

    private HashMap styleMap = null;

    private HashMap templateMap = null;

    private HashMap map = null;

    private HashMap allMaps = new HashMap ();

    private HashMap allThemes = new HashMap ();

    /**
     * Number of reads still expected before finish builds the themes; see finish.
     */
    private int _fetcherCount = 0;

    /**
     * Key of the message for a null parameter.
     */
    private static final String nullKey = RB_KEY + "nullparameter.txt";

    /**
     * The name of the configuration file for the XML theme files.
     */
    public static final String XML_FILES_FILE_NAME = "ThemeXMLFiles.config";

    private static String _loggingContext = ThemesFactory.class.getName ();

    /**
     * The one and only instance of this class.
     */
    private static ThemesFactory tf = null;

    private transient ThemesFactoryInitializer _initializer;

    /**
     * Returns the ThemesFactory. If it does not exist yet, it is created and
     * initialized; an exception is thrown if no themes were found.
     * <p>
     * If the ThemesFactory already exists but is neither initialized nor
     * currently initializing, its initialization is run again and this method
     * waits for it to finish.
     *
     * @return an instance of ThemesFactory
     * @throws ThemeException
     *             if initialization fails or no themes are available
     * @see ThemesFactory#getInstance()
     * @see ThemesFactory#initialize(UserContextInterface)
     */

    public static ThemesFactory getInstance(UserContextInterface userContext,
        ServletContext servletContext) throws ThemeException {
        if (tf == null) {
            initialize (userContext);
            // Throwing here leaves tf set. The next call takes the branch below and reruns the
            // initializer if it has not finished.
            if (tf.getThemeNames ().isEmpty ()) {
                throw new ThemeException (RB
                    .getStringResource ("ThemesFactory.nothemes.txt"));
            }
        }
        else if (! tf.isInitialized () && ! tf.getInitializer ().isRunning ()) {
            // run the initialization again
            tf.getInitializer ().init ();
            tf.getInitializer ().waitForFinish ();
        }
        return tf;
    }

    /**
     * Returns the initialized ThemesFactory, waiting for a running read to
     * finish.
     *
     * @return an instance of ThemesFactory
     * @throws ThemeInstanceException
     *             if the ThemesFactory has not been initialized yet.
     */

    public static ThemesFactory getInstance() 
    throws ThemeInstanceException, ThemeException {
        if (tf == null || ! tf.isInitialized ()) {
            // the instance has not been initialized through
            // getInstance (UserContextInterface, ServletContext)
            throw new ThemeInstanceException (
                "com.ralnoro.webapp.i18n.Resources",
                "ThemesFactory.init.progress.txt",
                null, ThemesFactory.class.getClassLoader());
        }
        else {
            if (! tf.isInitialized ()
                && ! tf.getInitializer ().isRunning ()) {
                tf.getInitializer ().init ();
            }
            // Reached only when tf exists and its initializer reports finished.
            tf.getInitializer ().waitForFinish ();
            return tf;
        }
    }

    /**
     * Creates the one and only instance of this class and starts reading the
     * theme content with the default initializer. Use
     * {@link #getInstance() getInstance()} to get the ThemesFactory.
     * <p>
     * This method may be called any number of times. However, only the first
     * call has any effect. Subsequent calls harmlessly do nothing.
     * Concurrent calls are always serialized and only the first has an effect.
     * <p>
     * To change the retry settings or the initializer use
     * {@link #initialize(UserContextInterface, int, int, ThemesFactoryInitializer) initialize(UserContextInterface, int, int,ThemesFactoryInitializer)}
     * .
     *
     * @param userContext
     *            a valid UserContextInterface used for reading the content.
     * @exception ThemeException
     *                if there is a problem initializing ThemesFactory.
     * @see #initialize(UserContextInterface, int, int, ThemesFactoryInitializer)
     *      initialize(UserContextInterface,
     *      int, int, ThemesFactoryInitializer)
     */

    public static synchronized void initialize(UserContextInterface userContext)
        throws ThemeException {
        // Defaults are 40 attempts with 4000 ms between them, which comes to roughly 40 × 4 s =
        // 160 s of pauses before giving up.
        initialize (userContext, MAXIMUM_RETRIES_40, SLEEP_TIME_4000,
            new DefaultThemesFactoryInitializer ());
    }

    /**
     * Creates the one and only instance of this class and starts reading the
     * theme content with the given initializer. Use
     * {@link #getInstance() getInstance()} to get the ThemesFactory.
     * <p>
     * This method may be called any number of times. However, only the first
     * call has any effect. Subsequent calls harmlessly do nothing.
     * Concurrent calls are always serialized and only the first has an effect.
     * <p>
     * For example:
     * <p>
     * <code>
     * ThemesFactory.initialize(uc,ThemesFactory.MAXIMUM_RETRIES_30, ThemesFactory.SLEEP_TIME_2000, new MyThemesFactoryInitializer());
     * </code>
     *
     * @param userContext
     *            a valid UserContextInterface used for connecting to the
     *            content.
     * @param maxTries
     *            the number of attempts to read the content before giving up.
     * @param sleepTime
     *            the number of milliseconds to sleep between attempts to read
     *            the content.
     * @param initializer
     *            the initializer that reads the content.
     * @exception ThemeException
     *                if there is a problem initializing ThemesFactory.
     */

    public static synchronized void initialize(UserContextInterface userContext,
        int maxTries, int sleepTime, ThemesFactoryInitializer initializer)
        throws ThemeException {
        // Every call after the first returns here, including calls with other retry values or
        // another initializer.
        if (tf != null) {
            return;
        }
        if (userContext == null) {
            throw (new NullPointerException (RB.getStringResource (
                nullKey, Locale.getDefault ())));
        }
        com.ralnoro.webapp.Logger.init (_loggingContext);
        // tf is assigned before init runs. A failing or empty read still leaves the instance in
        // place, and later calls return at the check above. Retrying is left to
        // getInstance(UserContextInterface, ServletContext).
        tf = new ThemesFactory ();
        // A fresh instance never has an initializer yet, so this block always runs. The
        // initializer is given the factory it fills.
        if (tf.getInitializer () == null) {
            initializer.setThemesFactory (tf);
            initializer.setParams (buildParams (userContext, maxTries, sleepTime));
            initializer.init ();
        }
    }

    /**
     * Private constructor for internal use.
     */
    private ThemesFactory() {

    }

    /**
     * This constructor validates the set, then runs through the set parsing
     * each element through the addThemeDef (InputSource) method.
     *
     * @param set
     *            a <code>Set</code> of <code>InputStream</code> XML files
     *            to use as our themes definition set.
     * @throws ThemeException
     *             if parsing fails.
     */

    public ThemesFactory(Set set) throws ThemeException {
        InputSource source = null;
        if (set == null) {
            throw (new NullPointerException (RB.getStringResource (
                nullKey, Locale.getDefault ())));
        }
        // Each element must be an InputStream, or the cast throws ClassCastException. All sources
        // are parsed before the single finish, so definitions of one theme from several streams
        // merge first. An empty set builds no themes.
        Iterator iter = set.iterator ();
        while (iter.hasNext ()) {
            // each element must be an InputStream
            source = new InputSource ((InputStream) iter.next ());
            addThemeDef (source);
        }
        finish (); // packages the information in a set of Maps
    }

    /**
     * Constructor that calls the addThemeDef (InputSource) method for populating
     * the ThemesFactory instance with theme definitions and then resolves the
     * maps by calling the finish () method.
     *
     * @param stream
     *            a stream of a theme XML file.
     * @throws ThemeException
     *             if parsing fails.
     */
    public ThemesFactory(InputStream stream) throws ThemeException {
        if (stream == null) {
            throw (new NullPointerException (RB.getStringResource (
                nullKey, Locale.getDefault ())));
        }
        InputSource source = new InputSource (stream);
        addThemeDef (source);
        finish ();
    }

    /**
     * ThemesFactory (String): A URI constructor that parses either a single
     * theme XML file or all XML files of a directory.
     *
     * @param uri
     *            a String of a directory path or a theme file URI
     */
    public ThemesFactory(String uri) throws ThemeException {
        if (uri == null) throw new NullPointerException (RB
            .getStringResource (nullKey, Locale.getDefault ()));
        uriConstructors (uri);
    }

    /**
     * Returns a fixed-size list of the available theme names.
     *
     * @return a List of theme names.
     */
    public List getThemeNames() {
        // Arrays.asList gives a fixed-size snapshot in HashMap order, not file order. add and
        // remove throw UnsupportedOperationException, and later parsing does not change it.
        return Arrays.asList (allThemes.keySet ().toArray ());
    }

    /**
     * Returns a Theme object that contains all the various theme elements (the
     * images, templates, styles, etc.) If name is not valid, then null is
     * returned.
     *
     * @param name
     *            a String of the name of the theme to retrieve.
     * @return Theme a Theme object that encapsulates information from the theme
     *         data file.
     */
    public Theme getTheme(String name) {
        return (Theme) allThemes.get (name);
    }

    /**
     * Determines if name is a valid theme name.
     *
     * @param name
     *            a String name of a theme to check for existence.
     * @return boolean whether or not the theme name is valid.
     */
    public boolean isValidTheme(String name) {
        return allThemes.containsKey (name);
    }

    public boolean isInitialized() {
        boolean retval = false;
        // Instances built through the public constructors have no initializer, so for them this is
        // always false. The initializer is transient, so a deserialized copy reports false too.
        if (_initializer != null && _initializer.isFinished ()) {
            retval = true;
        }
        return retval;
    }
    
   
    
    /**
     * Returns the label of the given theme.
     */
    public String getTranslationString(Locale aLocale, String themeName) {
        String retVal = null;
        Theme theme = getTheme(themeName);
        // An unknown theme name gives null. The label is returned for every locale.
        if (theme != null) {
            retVal = theme.getLabel();
        }
        return retVal;
    }
    
    
    /**
     * Returns the available theme names.
     */
    public List getListOfValidValues() {
        return getThemeNames();
    }


    private void addThemeDef(InputSource source) throws ThemeException {
        addThemeDef (source, null);
    }

    /**
     * Synchronized because parsing writes the current-theme fields and flags on this factory. Two
     * parses running at once would mix their items into each other's maps.
     */
    public synchronized void addThemeDef(InputSource source, String urlPrefix)
        throws ThemeException {
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance ();
            // Only error() and fatalError() differ here. DefaultHandler's error() does nothing, so
            // DTD validity errors are ignored. Only fatal errors such as malformed XML reach the
            // SAXException branch.
            spf.setValidating (true);
            // The handler matches on localName. SAX passes an empty localName when namespace
            // processing is off, so turning this off would make every element and attribute test
            // fail.
            spf.setNamespaceAware (true);
            SAXParser parser = spf.newSAXParser ();
            DefaultHandler handler = new ContentDocumentHandler (this,
                urlPrefix);
            parser.parse (source, handler);
            com.ralnoro.webapp.Logger
                .debug ("addThemeDef() parsed " + urlPrefix,
                    _loggingContext);
        }
        catch (FactoryConfigurationError fce) {
            // This error is logged and not rethrown. The call then returns normally with nothing
            // added for this source.
            com.ralnoro.webapp.Logger.error (fce.getMessage (),
                _loggingContext, fce);
        }
        catch (ParserConfigurationException pce) {
            ThemeException e = new ThemeException (
                "ParserConfigurationException thrown in initialize().",
                pce);
            e.setMessage ("com.ralnoro.webapp.i18n.Resources",
                "ThemesFactory.ParserConfigurationException.txt", null);
            throw (e);
        }
        catch (SAXException se) {
            ThemeException e = new ThemeException (
                "SAXException thrown in initialize().", se);
            e.setMessage ("com.ralnoro.webapp.i18n.Resources",
                "ThemesFactory.SAXException.txt", null);
            throw (e);
        }
        catch (IOException ioe) {
            ThemeException e = new ThemeException (
                "IOException thrown in initialize().", ioe);
            e.setMessage ("com.ralnoro.webapp.i18n.Resources",
                "ThemesFactory.IOException.txt", null);
            throw (e);
        } // end try-catch
    } // end addThemeDef

    private void init(File dirname) throws ThemeException {
        InputSource is = null;
        File[] contentFiles = dirname.listFiles ();
        BufferedInputStream bis = null;
        FileInputStream fis = null;
        int end = contentFiles.length;

        try {
            for (int i = 0; i < end; i ++) {
                File contentFile = contentFiles[i];
                // The match is case-sensitive and needs no dot. "a.XML" is skipped, while a name
                // such as "dataxml" is parsed.
                if (contentFile.getName ().endsWith ("xml")) {
                    fis = new FileInputStream (contentFile);
                    bis = new BufferedInputStream (fis);
                    is = new InputSource (bis);
                    addThemeDef (is);
                    bis.close ();
                }
                // finish runs on the last directory entry even when that entry is not XML. An
                // empty directory never reaches it, so no themes are built.
                if (i == (end - 1)) {
                    finish ();
                }
            }
        }
        catch (IOException ioe) {
            ThemeException e = new ThemeException (
                "IOException thrown in init().", ioe);
            e.setMessage ("com.ralnoro.webapp.i18n.Resources",
                "ThemesFactory.IOException.txt", null);
            throw (e);
        } // end try-catch
        finally {
            try {
                if (fis != null) {
                    fis.close ();
                }
                if (bis != null) {
                    bis.close ();
                }
            }
            catch (IOException ioe) {
                ThemeException e = new ThemeException (
                    "IOException thrown in initialize().", ioe);
                e.setMessage ("com.ralnoro.webapp.i18n.Resources",
                    "ThemesFactory.IOException.txt", null);
                throw (e);
            }
        }
    } // end init

    // helper inner class for parsing
    private static class ContentDocumentHandler extends DefaultHandler {

        private final ThemesFactory factory;

        String urlPrefix;

        ContentDocumentHandler(final ThemesFactory tf, String urlPrefix) {
            factory = tf;
            this.urlPrefix = urlPrefix;
        }

        /**
         * Collects the attributes of theme, style, image and template
         * elements into the factory's maps.
         * 
         * @param namespaceURI
         *            the URI of the namespace declaration
         * @param localName
         *            the local name <code>String</code>
         * @param rawName
         *            the raw name <code>String</code>
         * @param atts
         *            the Attributes of the found element
         * @exception SAXException
         *                if parsing fails
         */
        public void startElement(String namespaceURI, String localName,
            String rawName, Attributes atts) throws SAXException {

            if (localName.equalsIgnoreCase ("theme")) {
                factory._theme = true;
            }
            if (localName.equalsIgnoreCase ("styles")) {
                factory._styles = true;
            }
            if (localName.equalsIgnoreCase ("stylesheet")) {
                factory._styleSheet = true;
            }
            if (localName.equalsIgnoreCase ("images")) {
                factory._images = true;
            }
            if (localName.equalsIgnoreCase ("image")) {
                factory._image = true;
            }
            if (localName.equalsIgnoreCase ("templates")) {
                factory._templates = true;
            }
            if (localName.equalsIgnoreCase ("template")) {
                factory._template = true;
            }

            // The flag is set and cleared within this same call, so theme attributes are never
            // applied to a later element.
            if (factory._theme == true) {
                // Layout: [0] name, [1] label, [2] description, [3] device, [4] URIPath, [5]
                // bundle. Absent attributes stay null, so a nameless theme is keyed by null.
                String[] themeAtts = new String[6];

                for (int i = 0; i < atts.getLength (); i ++) {
                    String attValue = atts.getValue (i);
                    String attName = atts.getLocalName (i);
                    if (attName.equalsIgnoreCase ("name")) {
                        themeAtts[0] = attValue.trim ();
                    }
                    if (attName.equalsIgnoreCase ("label")) {
                        themeAtts[1] = attValue.trim ();
                    }
                    if (attName.equalsIgnoreCase ("description")) {
                        themeAtts[2] = attValue.trim ();
                    }
                    if (attName.equalsIgnoreCase ("device")) {
                        themeAtts[3] = attValue.trim ();
                    }
                    if (attName.equalsIgnoreCase ("URIPath")) {
                        themeAtts[4] = attValue.trim ();
                    }
                    if (attName.equalsIgnoreCase ("bundle")) {
                        themeAtts[5] = attValue.trim ();
                    }
                }
                factory._theme = false;
                // A theme name seen before, in this file or an earlier one, reuses that theme's
                // child maps. Its items merge with the earlier ones, and an item with an existing
                // name replaces the earlier item.
                if (factory.allMaps.containsKey (themeAtts[0])) {
                    // not a new theme, this is an addition
                    factory.map = (HashMap) factory.allMaps
                        .get (themeAtts[0]);
                    factory.directories = (HashMap) factory.map
                        .get ("directories");
                    factory.imageMap = (HashMap) factory.map
                        .get ("imageMap");
                    factory.styleMap = (HashMap) factory.map
                        .get ("styleMap");
                    factory.templateMap = (HashMap) factory.map
                        .get ("templateMap");

                }
                else {
                    // theme not in the map as of yet, a new entry
                    factory.map = new HashMap ();
                    factory.directories = new HashMap (3);
                    factory.imageMap = new HashMap ();
                    factory.styleMap = new HashMap ();
                    factory.templateMap = new HashMap ();
                    factory.map.put ("directories",
                        factory.directories);
                    factory.map.put ("imageMap", factory.imageMap);
                    factory.map.put ("styleMap", factory.styleMap);
                    factory.map
                        .put ("templateMap", factory.templateMap);
                }

                // the attributes of the theme are added to the map, even if
                // this is not a new theme being described
                factory.map.put ("name", themeAtts[0]);
                // An attribute missing from a repeated definition overwrites the earlier value
                // with null. URLprefix is different: it is written only when non-null, so an
                // earlier prefix survives.
                factory.map.put ("label", themeAtts[1]);
                factory.map.put ("description", themeAtts[2]);
                factory.map.put ("device", themeAtts[3]);
                factory.map.put ("uripath", themeAtts[4]);
                factory.map.put ("bundle", themeAtts[5]);
                if (urlPrefix != null) {
                    factory.map.put ("URLprefix", urlPrefix);
                }
            } // end theme parsing

            // styles parsing. Styles are only the directory information and
            // require no validation
            if (factory._styles == true) {
                for (int i = 0; i < atts.getLength (); i ++) {
                    String attValue = atts.getValue (i);
                    String attName = atts.getLocalName (i);
                    if (attName.equalsIgnoreCase ("directory")) {
                        factory.directories
                            .put ("STYLE", attValue.trim ());
                    }
                    // The flag is cleared inside the loop. With no attributes it stays set until
                    // endElement, so the next start tag's attributes also pass through this block.
                    // Only a "directory" attribute is recorded there.
                    factory._styles = false;
                }
            }

            if (factory._styleSheet == true) {

                // Layout: [0] name, [1] description (untrimmed), [2] order, [3] media, [4] file.
                // Absent attributes stay null.
                factory.styleArray = new String[5];
                for (int i = 0; i < atts.getLength (); i ++) {
                    String attValue = atts.getValue (i);
                    String attName = atts.getLocalName (i);
                    if (attName.equalsIgnoreCase ("name")) {
                        factory.styleArray[0] = attValue.trim ();
                    }
                    if (attName.equalsIgnoreCase ("description")) {
                        factory.styleArray[1] = attValue;
                    }
                    if (attName.equalsIgnoreCase ("order")) {
                        factory.styleArray[2] = attValue.trim ();
                    }
                    if (attName.equalsIgnoreCase ("media")) {
                        factory.styleArray[3] = attValue.trim ();
                        // PRINTER and SCREEN match in any case and are stored upper case. Other
                        // media values are kept as written, trimmed.
                        if (factory.styleArray[3]
                            .equalsIgnoreCase ("PRINTER")) {
                            factory.styleArray[3] = "PRINTER";
                        }
                        else if (factory.styleArray[3]
                            .equalsIgnoreCase ("SCREEN")) {
                            factory.styleArray[3] = "SCREEN";
                        }
                    }
                    if (attName.equalsIgnoreCase ("file")) {
                        factory.styleArray[4] = attValue.trim ();
                    }
                }
                factory._styleSheet = false;
                // The item goes into the maps of the theme element started most recently. Before
                // any theme element these maps are null and this throws. A missing name gives a
                // null key, and a repeated name replaces the earlier entry.
                factory.styleMap.put (factory.styleArray[0],
                    factory.styleArray);
            }

            if (factory._images == true) {
                for (int i = 0; i < atts.getLength (); i ++) {
                    String attValue = atts.getValue (i);
                    String attName = atts.getLocalName (i);
                    if (attName.equalsIgnoreCase ("directory")) {
                        factory.directories
                            .put ("IMAGE", attValue.trim ());
                    }
                    factory._images = false;
                }
            }

            if (factory._image == true) {
                // Layout: [0] name, [1] description (untrimmed), [2] path, [3] appliesTo ("ALL" in
                // any case stored upper case), [4] altTextKey, [5] width, [6] height, [7] file.
                // Sizes stay strings.
                factory.imageArray = new String[8];
                for (int i = 0; i < atts.getLength (); i ++) {
                    String attValue = atts.getValue (i);
                    String attName = atts.getLocalName (i);
                    if (attName.equalsIgnoreCase ("name")) {
                        factory.imageArray[0] = attValue.trim ();
                    }
                    if (attName.equalsIgnoreCase ("description")) {
                        factory.imageArray[1] = attValue;
                    }
                    if (attName.equalsIgnoreCase ("path")) {
                        factory.imageArray[2] = attValue.trim ();
                    }
                    if (attName.equalsIgnoreCase ("appliesTo")) {
                        factory.imageArray[3] = attValue.trim ();
                        if (factory.imageArray[3]
                            .equalsIgnoreCase ("ALL")) {
                            factory.imageArray[3] = "ALL";
                        }
                    }
                    if (attName.equalsIgnoreCase ("altTextKey")) {
                        factory.imageArray[4] = attValue.trim ();
                    }
                    if (attName.equalsIgnoreCase ("width")) {
                        factory.imageArray[5] = attValue.trim ();
                    }
                    if (attName.equalsIgnoreCase ("height")) {
                        factory.imageArray[6] = attValue.trim ();
                    }
                    if (attName.equalsIgnoreCase ("file")) {
                        factory.imageArray[7] = attValue.trim ();
                    }
                }
                factory._image = false;
                factory.imageMap.put (factory.imageArray[0],
                    factory.imageArray);
            }

            if (factory._templates == true) {
                for (int i = 0; i < atts.getLength (); i ++) {
                    String attValue = atts.getValue (i);
                    String attName = atts.getLocalName (i);
                    if (attName.equalsIgnoreCase ("directory")) {
                        factory.directories.put ("TEMPLATE", attValue
                            .trim ());
                    }
                    factory._templates = false;
                }
            }

            if (factory._template == true) {
                // Layout: [0] name, [1] description (untrimmed), [2] markup, [3] file. HTML, WML,
                // XML and CHTML match in any case and are stored upper case. Any other markup is
                // kept trimmed.
                factory.templateArray = new String[4];
                for (int i = 0; i < atts.getLength (); i ++) {
                    String attValue = atts.getValue (i);
                    String attName = atts.getLocalName (i);
                    if (attName.equalsIgnoreCase ("name")) {
                        factory.templateArray[0] = attValue.trim ();
                    }
                    if (attName.equalsIgnoreCase ("description")) {
                        factory.templateArray[1] = attValue;
                    }
                    if (attName.equalsIgnoreCase ("markup")) {
                        factory.templateArray[2] = attValue.trim ();
                        if (factory.templateArray[2]
                            .equalsIgnoreCase ("HTML")) {
                            factory.templateArray[2] = "HTML";
                        }
                        else if (factory.templateArray[2]
                            .equalsIgnoreCase ("WML")) {
                            factory.templateArray[2] = "WML";
                        }
                        else if (factory.templateArray[2]
                            .equalsIgnoreCase ("XML")) {
                            factory.templateArray[2] = "XML";
                        }
                        else if (factory.templateArray[2]
                            .equalsIgnoreCase ("CHTML")) {
                            factory.templateArray[2] = "CHTML";
                        } // end testing
                    }
                    if (attName.equalsIgnoreCase ("file")) {
                        factory.templateArray[3] = attValue.trim ();
                    }
                } // end for loop populating template
                factory._template = false;
                factory.templateMap.put (factory.templateArray[0],
                    factory.templateArray);
            }
        } // end startElement

        /**
         * Resets the element flags and stores the finished theme map under its
         * name when a theme element ends.
         * 
         * @param namespaceURI
         *            the URI of the namespace declaration
         * @param localName
         *            the local name String
         * @param rawName
         *            the raw name String
         */
        public void endElement(String namespaceURI, String localName, String rawName)
            throws SAXException {
            if (localName.equalsIgnoreCase ("theme")) {
                factory._theme = false;
                // Stored under the name attribute. Re-storing a repeated theme puts back the same
                // map object.
                factory.allMaps.put (factory.map.get ("name"), factory.map);
            }
            if (localName.equalsIgnoreCase ("stylesheet")) {
                factory._styleSheet = false;
            }
            if (localName.equalsIgnoreCase ("styles")) {
                factory._styles = false;
            }
            if (localName.equalsIgnoreCase ("image")) {
                factory._image = false;
            }
            if (localName.equalsIgnoreCase ("images")) {
                factory._images = false;
            }
            if (localName.equalsIgnoreCase ("template")) {
                factory._template = false;
            }
            if (localName.equalsIgnoreCase ("templates")) {
                factory._templates = false;
            }
        }

        /**
         * Every external entity, including the DTD named by SYSTEM_ID, is answered with the
         * "themes.dtd" resource from this class's class loader. Validation therefore never fetches
         * the DTD from its system identifier, and publicId and systemId are not consulted.
         */
        public InputSource resolveEntity(String publicId, String systemId)
            throws SAXException {
            InputSource retval = null;
            InputStream is = getClass ().getClassLoader ()
                .getResourceAsStream ("themes.dtd");
            retval = new InputSource (is);
            return retval;
        } // end resolveEntity

    } // end ContentDocumentHandler

    // builds the Theme objects from the parsed theme maps once no fetcher
    // is pending

    public void finish() {

        // A pending count gates the build. For example, with _fetcherCount at 3, the first two
        // calls only count down and return, and the third builds the themes. With the count at 0,
        // every call builds at once.
        if (_fetcherCount > 0) {
            --_fetcherCount;
            if (_fetcherCount > 0) {
                return;
            }
        }
        Collection coll = allMaps.values ();
        Iterator it = coll.iterator ();
        Theme theme = null;
        // Each build creates a new Theme for every parsed map. It replaces any earlier Theme with
        // the same name, so calling this again after more parsing refreshes all themes.
        while (it.hasNext ()) {
            theme = new Theme ((HashMap) it.next ());
            allThemes.put (theme.getName (), theme);
        }
    } // end finish

    /**
     * This method decides whether the URI String passed in is a directory or a
     * single file and parses accordingly.
     *
     * @param uri
     *            a String
     * @exception ThemeException
     *                if directory read fails. <br>
     *                if single file uri Themes read fails. <br>
     */
    private void uriConstructors(String uri) throws ThemeException {
        InputSource is = null;
        File dir = new File (uri);
        if (dir.isDirectory ()) {
            init (dir);
        }
        else {
            is = new InputSource (uri);
            addThemeDef (is);
            finish ();
        }
    }
    /**
     * Create a map of the input parameters and return it.
     */
    private static Map buildParams(UserContextInterface uc, int maxTries, int sleep) {
    	Map retval = new HashMap();
    	retval.put("metadataUser", uc);
    	retval.put("maxRetries", String.valueOf(maxTries));
    	// All numbers are passed as decimal strings; for example, 4000 becomes "4000".
    	retval.put("retryPause", String.valueOf(sleep));

    	// socket timeout in milliseconds
    	retval.put("socketTimeout",String.valueOf(DEFAULT_TIMEOUT_SERVER));
  
    	return retval;
    }
  /**
   * 30000 ms, i.e. 30 seconds. It is passed to the initializer as the string "30000".
   */
  private static final int DEFAULT_TIMEOUT_SERVER = 30000;

    ThemesFactoryInitializer getInitializer() {
        return _initializer;
    }
    void setInitializer(ThemesFactoryInitializer tfi) {
        _initializer = tfi;
    }

    /**
     * Stops the logger.
     */
    public static void destroy() {
        // Only the logger is stopped. The instance stays in tf, and later calls return it without
        // reading again.
        com.ralnoro.webapp.Logger.destroy ();
    }
      
} // end ThemesFactory Class
