package com.ralnoro.webapp.servlet.util;

import com.ralnoro.midtier.components.container.util.impl.ComponentsUtil;
import com.ralnoro.services.InitializationException;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.services.user.UserServiceInterface;
import com.ralnoro.services.webapp.ServicesFacade;
import com.ralnoro.webapp.i18n.RB;
import com.ralnoro.webapp.themes.Theme;
import com.ralnoro.webapp.themes.ThemeException;
import com.ralnoro.webapp.themes.ThemesFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Random;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is a general Servlet utility class, such as for the reading of files into
 *   memory.
 *   
 * This class host a collection of cach objects for common files.  These cache may be
 *   accessed such as this from any servlet with access to a servlet or servlet context.
 * <code>ServletUtil.getFileAsString(servlet.getServletContext(), '/filePath');</code>
 **/
public final class ServletUtil {

	/**
	 * Key used to retrieve the appropriate ResourceBundle property.
	 */

	public static final String RB_KEY = "ServletUtil.";
	/**  Collection of currently loaded files from cache */
	private static final FileCache _fileCache = new FileCache();
	/** Collection of locks for url resource locking */
	private static final Map _resourceLocks = new Hashtable();
	/** The theme value to automatically fall back to when a valid theme cannot be determined */
	
	public static final String THEME_FALLBACK = "default";
	private static String THEME_PROXY_HOST = "sas.theme.http.proxyHost";
	private static String THEME_PROXY_PORT = "sas.theme.http.proxyPort";
	private static String _loggingContext = ServletUtil.class.getName();
	// Server Parameter
	public static final String PRIV_USERID = "metadata-privilegeduserid";

	/**
	 * A utility class should never be constructed explicitly because the methods are all static.
	 */
	private ServletUtil() {}

	/**
	 * Load a resources file to a String value.  This File value may be loaded from the FileCache if it exists and otherwise will result in the file being
	 * placed into the FileCache upon loading.
	 * @param context Current Context containing the requested File
	 * @param filePath Name of the file generally used with the ServletContext.getResourceAsStream.
	 * @return file contents as a String value.
	 */
	public static synchronized String getFileAsString(ServletContext context, String filePath) 
	throws IOException
	{
		// Acquire a Logger
	    Logger logger = (Logger)ComponentsUtil.locateComponent(Logger.class,context);
	    
		checkForNull(context, "context");
		checkForNull(filePath, "filePath");
		// The whole method is synchronized on the class, so only one context file loads at a time.
		// The cache key is the bare filePath, not qualified by context.
		String retval = _fileCache.findFile(filePath);
		InputStream is = null;
		if (retval == null)
		{
			is = context.getResourceAsStream(filePath);
			try
			{
				if (is != null)
				{
					retval = readString(is);
					// Only existing resources are cached. A missing resource returns null and is
					// looked up again on the next call.
					_fileCache.addFile(filePath, retval);
				}	
			}
			finally
			{
				// Try to close our connection
				try {
					if (is != null) {
						is.close();
					}
				} catch(IOException e) {
					// A close failure is only logged; the contents already read are still
					// returned.
					logger.error(RB.getStringResource("ThemesFactory.IOException.txt"), ServletUtil.class.getName());
				}
			}			
		}
		return retval;
	}
	/**
	 * This method is used to load a file from a URL.
	 * @param url URL pointing to file
	 * @return Contents of the file as a String
	 * @throws IOException When a URL cannot be resolved or a System IO Exception occurs 
	 */
	public static String getFileAsString(URL url)
	throws IOException
	{
		// A null logger silences all logging along the read path.
		return getFileAsString(null, url);
	}
	public static String getFileAsString(Logger logger, URL url)
	throws IOException
	{
		return getFileAsString(logger, url, false);
	}
	public static String getThemeFileAsString(Logger logger, URL url)
	throws IOException
	{
		return getFileAsString(logger, url, true); 	
	}
	public static String getThemeFileAsString(URL url)
	throws IOException
	{
		return getFileAsString(null, url, true); 	
	}
	/**
	 * Checks the cache once without locking, then takes a per-URL lock. Different URLs can be
	 * fetched in parallel, while the same URL is fetched only once.
	 */
	public static String getFileAsString(Logger logger, URL url, boolean useThemeProxyIfEnabled)
	throws IOException
	{
		checkForNull(url, "url");
		String urlKey = url.toString();
		if (logger != null) {
			logger.debug("Getting file: " + urlKey, ServletUtil.class.getName());
		}
		String retval = _fileCache.findFile(urlKey);
		if (retval != null)
		{
			return retval;
		}
		Object mutex = obtainUrlMutex(urlKey);
		synchronized(mutex)
		{
			// Check again inside the lock, because another thread may have filled the cache while
			// this one waited.
			retval = _fileCache.findFile(urlKey);
			if (retval == null)
			{
				// Uses one try, no sleep and no subnet.
				retval = readUrl(url, logger, useThemeProxyIfEnabled);
				_fileCache.addFile(urlKey, retval);
				if (logger != null) {
					logger.debug("read file: " + url, ServletUtil.class.getName());
				}
			}
		} // end synchronized block
		return retval;
	}
	/**
	 * Retrieves a theme object using the Theme service.
	 * @param uc Current user context
	 * @param servletContext Servlet context to retrieve the Theme object from
	 * @param themeName Name of the theme to retrieve
	 * @return The theme if it was found, otherwise the default theme with a warning in the log
	 * @throws ThemeException
	 * @throws IllegalStateException If both the specified theme and the default are not valid
	 * @throws RemoteException
	 */
	public static Theme getTheme(UserContextInterface uc, ServletContext servletContext, String themeName) 
	throws ThemeException, RemoteException
	{
		checkForNull(themeName, "themeName");
		
		// get the ThemesFactory
		ThemesFactory tf = ThemesFactory.getInstance(uc, servletContext);
		// get the requested theme
		if (tf.isValidTheme(themeName)) {
			return tf.getTheme(themeName);
		} else if (tf.isValidTheme(THEME_FALLBACK)) {
			// can't find the requested theme, so log a warning and return the default as a fallback
			String msg = MessageFormat.format(
				   RB.getStringResource("general.invalidtheme.fmt.txt"), themeName);
			// The fallback warning goes to the logger of the user context's class.
			LogManager.getLogger(uc.getClass()).warn(msg, ServletUtil.class.getName());
			return tf.getTheme(THEME_FALLBACK);
		} else {
			// Thrown only when neither the requested theme nor THEME_FALLBACK is valid.
			throw new IllegalStateException(MessageFormat.format(
					   RB.getStringResource("general.invalidtheme.fmt.txt"), themeName));
		}
	}
	
	/**
	 * Read an file into a String reading from an InputStream
	 * @param in InputStream used to read files
	 * @return String representation of the InputStream
	 * @throws IOException
	 */
	private static String readString(InputStream in)
	throws IOException
	{
		StringBuffer buf = new StringBuffer(256);
		char[] tmp = new char[1024];
		// No charset is given, so bytes are decoded with the platform default charset.
		Reader r = new InputStreamReader(in);
		int readsize = -1;
		// read returns -1 only at end of stream; a zero-length read appends nothing and loops
		// again.
		while ((readsize = r.read(tmp)) > -1)
		{
			buf.append(tmp,0,readsize);
		}
		return buf.toString();
	}
	/** Throws a NullPointerException naming the parameter if it is null */
	private static void checkForNull(Object param, String name)
	{
		if (param == null)
		{
			throw new NullPointerException(MessageFormat.format(RB.getStringResource("general.nullparameter.fmt.txt"), name));
		}
	}
	/**
	 * This is a synchronized method to allow locking of the Object collection
	 */
	private synchronized static Object obtainUrlMutex(String url)
	{
		// Each URL string keeps its own mutex object. Entries are never removed, so the same
		// string always maps to the same lock.
		Object retval = _resourceLocks.get(url);
		if (retval == null)
		{
			retval = new Object();
			_resourceLocks.put(url, retval);
		}
		return retval;
	}
		
	/**
	 * debug metadata xml to logger
	 * @return
	 * @throws RemoteException
	 */
	public static SASTemporaryLogger DebugMetadataXMLToLogger() throws RemoteException
	{
		// The caller must call destroy() on the result to restore the previous level.
		return CreateNewTemporaryLogger("com.ralnoro.metadata.xml",Level.DEBUG); //$NON-NLS-1$
	}
	
	/**
	 * Convenience method for creating temporary loggings
	 * @param whichClass
	 * @param debugLevel
	 * @return
	 * @throws RemoteException
	 */
	public static SASTemporaryLogger CreateNewTemporaryLogger(String whichClass,Level debugLevel) throws RemoteException
	{
		return new SASTemporaryLogger(LogManager.getLogger(whichClass),debugLevel);
	}
	
	/**
	 * buildFullURL builds the complete URL for a servlet.
	 * @param request the HttpServletRequest that contains the necessary information
	 *        used for building the URL
	 * @param path the servlet path
	 * @return the complete URL for the servlet
	 */
	public static String buildFullURL(HttpServletRequest request, String path) {

		StringBuffer buf = new StringBuffer();
		buf.append(request.getScheme()).append("://"); //$NON-NLS-1$

		// the next 2 steps add the server name and the server port as seen by the request.
		buf.append(request.getServerName()).append(":"); //$NON-NLS-1$
		buf.append(request.getServerPort()).append(request.getContextPath());
		buf.append(path);

		return buf.toString();
	}

	/**
	 * Read the contents of the URL.
	 *
	 * @param  url a descriptor of the resource from which data is to be read.
	 *
	 * @return the data at the URL.  May return <tt>null</tt> if there was a problem reading the data.
	 */
	private static String readUrl(URL url, Logger logger, boolean useThemeProxyIfEnabled) throws IOException {

		// The default number of tries to get the data.
		int maxTries = 1;

		// The default number of milliseconds to wait between tries.
		int sleepTime = 0;

		// No subnet interface is used by default.
		String subnet = null;

		// These defaults mean a single attempt, no pause and no subnet interface.
		return readUrl(url, maxTries, sleepTime, subnet, logger, useThemeProxyIfEnabled);

	}	// end method 'readUrl'

	
	/**
	 * Read the contents of the URL on the specified subnet, re-trying according to the parameters.
	 *
	 * @param  url a descriptor of the resource from which data is to be read.
	 *
	 * @param  maxTries the max number of times to try getting the data from the URL.
	 *
	 * @param  sleepTime the number of milliseconds to wait between attempts to get the data.
	 *
	 * @param  subnet the name of the private subnet used to get the data.
	 *
	 * @return the data at the URL.  May return <tt>null</tt> if there was a problem reading the data.
	 */
	public static String readUrl(URL url, int maxTries, int sleepTime, String subnet, Logger logger, boolean useThemeProxyIfEnabled) throws IOException {

		// Specifies the value we're returning to the caller.
		String retval = null;

		// Description: the variable 'tries' gets incremented for each failed atempt to read
		// the URL.
		int tries = 0;

		// A new client is built for every call, so nothing is shared between reads.
		HttpClient client = HttpClientBuilder.create().build();
		String host = url.getHost();
		boolean abortLoop = false;
		
		// The host name or IP address of the proxy to run the HTTP request
		String proxyHost = null;
		// The proxy port as read from the system property
		String proxyPortStr = null;
		boolean useProxy = false;
		// The proxy port to run the HTTP request
		int proxyPort = 0;
		// The address of this host on the subnet, from which the HTTP request is sent
		InetAddress clientInterface = null;
		
		// IF a subnet was specified THEN
		if (subnet != null) {
			// A subnet takes precedence over the theme proxy properties. Without an address on it, or
			// on a SocketException, which is logged, the request goes from the default address.
			try {
				if (subnet != null) {
					clientInterface = locateInterface(subnet);
				}
			} catch (SocketException e) {
				logError(logger, e, url.toString());
			}
		} else if (useThemeProxyIfEnabled) {
			// else if the theme proxy may be used, check the sas.theme.http.proxy properties
			proxyHost = System.getProperty(THEME_PROXY_HOST);
			proxyPortStr = System.getProperty(THEME_PROXY_PORT);
			// The theme proxy is used only when both properties are set and the port parses as an
			// int. Otherwise the request goes direct, and a half-set pair is logged.
			if (proxyHost != null && proxyPortStr != null) {
				try {
					proxyPort = Integer.parseInt(proxyPortStr);
					useProxy = true;
				} catch (NumberFormatException e) {
					logError(logger, THEME_PROXY_HOST + "=" + proxyHost);
					logError(logger, e, THEME_PROXY_PORT + "=" + proxyPortStr);
					useThemeProxyIfEnabled = false;
				}
			} else {
				// there's no proxy server, so don't use them
				useThemeProxyIfEnabled = false;
				// but one of the settings is not null, so log an error
				if ((proxyHost != null && proxyPortStr == null) ||
				    (proxyHost == null && proxyPortStr != null)) {
					logError(logger, THEME_PROXY_HOST + "=" + proxyHost);
					logError(logger, THEME_PROXY_PORT + "=" + proxyPortStr);
				}
			}
		}

		// Specifies the object used in accessing the resource.
		HttpUriRequest httpUriRequest = null;

		// Keep trying to read the URL until it succeeds or the allowable number of
		// retries is exceeded.
		while ( tries < maxTries ) {

			// IF we are in a retry loop
			if ( tries > 0 && logger != null) {

				logger.debug(_loggingContext + " tries:" + tries, _loggingContext);
			}

			try {
			
				RequestBuilder requestBuilder = RequestBuilder.get(url.toString());
				
				// IF the proxy host was specified THEN
				if (useProxy) {
					HttpHost proxy = new HttpHost(proxyHost, proxyPort);
					RequestConfig requestConfig = RequestConfig.custom().setProxy(proxy).build();
					requestBuilder.setConfig(requestConfig);
				} else if (clientInterface != null) {
					requestBuilder.setConfig(RequestConfig.custom().setLocalAddress(clientInterface).build());
				}
				
				// Guard against a null protocol
				String protocol = url.getProtocol();
				// The protocol matters here only for choosing the default port in the Host header.
				if (null == protocol) {
					protocol = "http";
				}
				// IF not requesting from localhost or an IP address THEN send a Host header
                char leadingChar = host.toLowerCase().charAt(0);
                // localhost and any host starting with a digit (an IP literal) get no explicit
                // Host header. Other names get "host:port".
                boolean needHostHeader = true;
                if (leadingChar == 'l' && host.equalsIgnoreCase("localhost")) {
                	needHostHeader = false;
                }
                else if (leadingChar >= '0' && leadingChar <= '9') {
                	needHostHeader = false;
                }
                // IF needed THEN
				if (needHostHeader) {
					StringBuilder hostHeader = new StringBuilder();					
					int port = url.getPort();
					if (port == -1) {
						if ("http".equalsIgnoreCase(protocol)) {
							// default HTTP port if no port value was set
							port = 80;
						}
						else if ("https".equalsIgnoreCase(protocol)) {
							// default HTTPS port if no port value was set
							port = 443;
						}
					}
					hostHeader.append(url.getHost()).append(":").append(port);
					requestBuilder.setHeader("Host", hostHeader.toString());
				}

				httpUriRequest = requestBuilder.build();
				HttpResponse httpResponse = client.execute(httpUriRequest);
				// Only 200 counts as success. A 404 is logged and counts as a try, other statuses
				// count silently, and an IOException below also counts as a try.
				switch (httpResponse.getStatusLine().getStatusCode()) {
					case HttpServletResponse.SC_OK:
					HttpEntity entity = httpResponse.getEntity();
					retval = EntityUtils.toString(entity);
					// No need to continue retry attempts.
					abortLoop = true;
					break;
					case HttpServletResponse.SC_NOT_FOUND:
					retval = null;
					logError(logger, "ERROR 404 url: " + url.toString());
					tries++;
					break;
					default:
					retval = null;
					tries++;
					break;
				}
				// An answer that was not read is released, so that its connection serves the next try.
				EntityUtils.consume(httpResponse.getEntity());
				// A success leaves the loop here, before the pause between attempts.
				if (abortLoop == true) {
					break;
				}

			// A failed request counts as a try; retry if tries remain.
			} catch (IOException e) {
				retval = null;
				logError(logger, e, "url: " + url.toString());
				tries++;
			}
			try {
				// Each failed attempt waits sleepTime milliseconds before tries is compared with
				// maxTries again.
				Thread.sleep(sleepTime);
			} catch (InterruptedException e) {
				logError(logger, e, "url: " + url.toString());
				// An interrupt ends the tries and stays set on the thread.
				Thread.currentThread().interrupt();
				break;
			}
		}

		// IF we never got the data from the URL THEN
		if ( retval == null ) {			
			// Reached with null once every try has failed; the caller receives null.
			logError(logger, "resource not found: url: " + url.toString());
		}
		return retval;

	}	// end method 'readUrl'

	
	/**
	 * Get a randomly chosen port number.
	 *
	 * @return the randomly chosen port number.
	 */
	private static int getRandomClientPort() {
		// Seed the randomizer with the current time in milliseconds.
		Random r = new Random(System.currentTimeMillis());
		// Specifies the range of client port numbers to choose from.
		long range = 24001;
		// Calculate a random fractional component of the range that will be added to 24000
		// to get the client port to use for this request.   Must be greater than or equal to
		// 24000 and must be less than or equal to 48000.  nextDouble() returns a double
		// that is greater than or equal to 0 and less than 1.
		long fraction = (long) (range * r.nextDouble());
		// Cast the value from 'long' to 'int' for the port number.
		return (int) (fraction + 24000);		
	
	}	// end method 'getRandomClientPort'	 

	
	/**
	 * Locate the specified interface, if present, on this system.
	 *
	 * @return an address of this system whose text form starts with the subnet.
	 * If none is found, then 'null' is returned.
	 *
	 * @throws SocketException if the network interfaces cannot be read.
	 */
	private static InetAddress locateInterface(String subnet) throws SocketException {

		InetAddress retval = null;

		Enumeration<NetworkInterface> outer = NetworkInterface.getNetworkInterfaces();

		// A later interface with a match overwrites an earlier one. The break leaves only the
		// inner loop, so the first matching address of the last matching interface wins.
		while (outer.hasMoreElements() == true) {

			NetworkInterface ni = outer.nextElement();

			Enumeration<InetAddress> inner = ni.getInetAddresses();

			while (inner.hasMoreElements() == true) {

				InetAddress addr = inner.nextElement();

				// Get the presentation form (IP address literal) of the 'addr' and cast it as a
				// String object
				String textAddr = addr.getHostAddress();

				// IF we find the interface that 'subnet' specifies THEN
				if (textAddr.startsWith(subnet) == true) {

					retval = addr;
					break;
				}
			}	// end inner while
		}	// end outer while

		return retval;

	}	// end method 'locateInterface'

	
	/**
	 * Log the error message.
	 *
	 * @param logger may be null.
	 *
	 * @param message describes the error.
	 */
	private static void logError(Logger logger, String message) {

		// IF a logger was passed THEN
		if (logger != null) {
			logger.error(message);
		}

	}	// end method 'logError'


	/**
	 * Log the 'Exception'.
	 *
	 * @param logger may be null.
	 *
	 * @param message describes the error.
	 */
	private static void logError(Logger logger, Exception e, String message) {

		// IF a logger was passed THEN
		if (logger != null) {
			// Some exceptions carry no message, so their toString() is logged instead.
			if (e.getLocalizedMessage() != null) {
				logger.error(e.getLocalizedMessage() + " " + message);
			}
			else {
				logger.error(e + " " + message);
			}
		}

	}	// end method 'logError'
	
	
	/**
	 * Get the UserContext for the privileged user.
	 *
	 * @param request is the source of the data used to retrieve the user context.
	 *
	 * @return the UserContext for the privileged user.
	 */
	public static UserContextInterface getPrivUserContext(HttpServletRequest request)
	throws InitializationException, RemoteException, ServiceException {
		UserContextInterface retval;
		UserServiceInterface userService = ServicesFacade.getUserService();
		// getSession(true) creates a session if the request has none.
		String privuser = request.getSession(true).getServletContext().getInitParameter(PRIV_USERID);
		// IF the privileged user ID was not found THEN
		if (privuser == null) {
			// A missing PRIV_USERID init parameter is reported without a message.
			throw new java.lang.IllegalArgumentException();
		}
		retval = userService.getUser(privuser);
		return retval;
	}

}
