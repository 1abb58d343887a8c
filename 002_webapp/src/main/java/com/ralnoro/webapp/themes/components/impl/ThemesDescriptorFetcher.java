/*
 * Downloads the theme definition files listed for one registry entry and adds each one to the
 * ThemesManager of the initializer it was given. It first reads a list file under the entry's URI,
 * then reads every file named on that list relative to the same base, using the configured number
 * of tries and the pause for each read. Whatever the outcome, each run calls initTaskComplete() on
 * the initializer exactly once.
 */
package com.ralnoro.webapp.themes.components.impl;

import com.ralnoro.webapp.themes.util.ThemesRegistryInfo;
import com.ralnoro.webapp.i18n.RB;
import com.ralnoro.webapp.servlet.util.ServletUtil;
import com.ralnoro.webapp.themes.ThemeException;
import com.ralnoro.webapp.themes.components.ThemesManagerInitializer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.MessageFormat;

import org.apache.logging.log4j.Logger;
import org.xml.sax.InputSource;

public class ThemesDescriptorFetcher implements Runnable, Serializable {
	private static final long serialVersionUID = -3356106099915711241L;
	private ThemesRegistryInfo _info;
	/**
	 * These are the number of read attempts per URL and the pause between attempts, both handed to
	 * ServletUtil.readUrl.
	 */
	private int _maxTries;
	private int _sleepTime;
	private ThemesManagerInitializer _initializer;
	private Logger _logger;
	private static String _loggingContext = ThemesDescriptorFetcher.class.getName();
	/**
	 * When this system property is set, its integer value replaces the maxTries given to the
	 * constructor.
	 */
	private static String THEME_MAX_TRIES = "sas.theme.max.tries";

	public ThemesDescriptorFetcher(ThemesManagerInitializer factoryInitializer, ThemesRegistryInfo info, int maxTries, int sleepTime,
			Logger logger) {
		_info = info;
		_maxTries = maxTries;
		_sleepTime = sleepTime;
		_initializer = factoryInitializer;
		_logger = logger;
		// override maxTries if necessary
		String maxTriesProp = System.getProperty(THEME_MAX_TRIES);
		// A value that doesn't parse is logged and the constructor argument is kept; for example,
		// a property of "five" leaves maxTries at what the caller passed.
		if (maxTriesProp != null) {
			try {
				_maxTries = Integer.parseInt(maxTriesProp);
				}
			catch (NumberFormatException e) {
				// fall back to default if the property is an invalid number
				_logger.error(e.getLocalizedMessage() + " " + THEME_MAX_TRIES + "=" + maxTriesProp, e);
				}
		}
		if (_logger.isDebugEnabled()) {
			_logger.debug("maxTries is: " + _maxTries);
			_logger.debug("sleep time is: " + _sleepTime);
		}
	}
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		String uri = _info.getURI();
		String subnet = _info.getSubnetToUse();
		BufferedReader bf = null;
		InputSource in = null;
		String startMsg = RB.getStringResource("ThemesFactory.startfile.fmt.txt");
		String finishMsg = RB.getStringResource("ThemesFactory.endfile.fmt.txt");
		// With no URI nothing is fetched, and initTaskComplete() is still called.
		if(uri != null){
			// Checked failures are logged, not thrown. MalformedURLException and
			// UnknownHostException are caught ahead of IOException, which they extend.
			try{
				// For an entry URI U, the list is read from U/themes/ThemeXMLFiles.config, and
				// base keeps U/themes/ for resolving the names on that list.
				StringBuffer baseURL = new StringBuffer().append(uri);
				baseURL.append("/themes/");
				String base = baseURL.toString();
				baseURL.append("ThemeXMLFiles.config");
				URL url = new URL(baseURL.toString());
				// A null result means the list could not be read; the entry then adds no themes
				// but still reports completion.
				String baseFile = ServletUtil.readUrl(url, _maxTries, _sleepTime, subnet, _logger, true);
				if(baseFile != null){
					bf = new BufferedReader(new StringReader(baseFile));					
					String line = bf.readLine();
					URL u = null;
					String body = null;
					// Each line of the list is taken as a file name and appended to base. A file
					// whose read returns null is skipped and the loop continues, but an exception
					// on any file ends the loop, so the files listed after it are not loaded.
					while(line != null){						
						u = new URL(base + line);
						_logger.info(MessageFormat.format(startMsg, u.toString()));
						body = ServletUtil.readUrl(u, _maxTries, _sleepTime, subnet, _logger, true);
						if(body != null){
							in = new InputSource(new StringReader(body));
							// The entry's external URI is passed along with each definition.
							_initializer.getThemesFactory().addThemeDef(in, _info.getExternalURI());
							_logger.info(MessageFormat.format(finishMsg, u.toString()));
						}
						line = bf.readLine();
					}
				}
			} catch (ThemeException e) {
				logError(e);
			} catch (MalformedURLException mue) {
				logError(mue);
			} catch (UnknownHostException uhe) {
				logError(uhe);
			} catch (IOException ioe) {
				logError(ioe);
			} finally {
				// Completion is reported before the reader is closed, so a failure while closing
				// can't keep the initializer from being told.
				_initializer.initTaskComplete();
				try {
					if(bf != null) bf.close();
				} catch (IOException ioe) {
					logError(ioe);
				}
			}
		} else {
			_initializer.initTaskComplete();
		}
	}
	/**
	 * Logs the exception's message together with its stack trace at error level.
	 */
	private void logError(Exception e){
		_logger.error(e.getLocalizedMessage(), e);
	}
}
