/*
 * Loads theme definitions for one registry entry, as a Runnable. It reads a list of file names
 * from the entry's URI plus "/themes/ThemeXMLFiles.config", fetches each named file relative to
 * that themes folder, and hands each body to the initializer's themes factory together with the
 * URI. Every URL read uses the same retry count and sleep time, and a system property can replace
 * the retry count. Each run calls initTaskComplete on the initializer once, whether or not
 * anything was fetched.
 */
package com.ralnoro.webapp.themes.util;

import com.ralnoro.webapp.i18n.RB;
import com.ralnoro.webapp.servlet.util.ServletUtil;
import com.ralnoro.webapp.themes.ThemeException;
import com.ralnoro.webapp.themes.ThemesFactoryInitializer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.MessageFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.InputSource;

/**
 * This class is used to fetch the theme descriptor files from the sas 
 * web applications.
 */
public class ThemesDescriptorFetcher implements Runnable 
{

  /**
   * Supplies the base URI read in run; a null URI means nothing is fetched.
   */
  private ThemesRegistryInfo _info;
  /**
   * Passed to every readUrl call; the THEME_MAX_TRIES system property replaces the constructor
   * value when it parses as an int.
   */
  private int _maxTries;
  private int _sleepTime;
  /**
   * Its themes factory receives each parsed definition, and it is told when this task ends.
   */
  private ThemesFactoryInitializer _initializer;
  private Logger _logger;
  private static String _loggingContext = ThemesDescriptorFetcher.class.getName();
  /**
   * System property name whose integer value overrides the maxTries argument.
   */
  private static String THEME_MAX_TRIES = "sas.theme.max.tries";
	
  /**
   * ctor for DefaultThemesFactoryInitializer, logging to this class's logger.
   * @param factoryInitializer factory initializer
   * @param info information 
   * @param maxTries max tries
   * @param sleepTime sleep time
   */
  public ThemesDescriptorFetcher(
		  ThemesFactoryInitializer factoryInitializer, 
    ThemesRegistryInfo info, int maxTries, int sleepTime)
  {
    // Delegates to the full constructor with a log4j logger named after this class.
    this(factoryInitializer, info, maxTries, sleepTime,
      LogManager.getLogger(ThemesDescriptorFetcher.class));
  }

  /**
   * ctor. 
   * @param factoryInitializer factory initializer
   * @param info information 
   * @param maxTries max tries
   * @param sleepTime sleep time
   * @param logger logger
   */
  public ThemesDescriptorFetcher(
		  ThemesFactoryInitializer factoryInitializer, 
    ThemesRegistryInfo info, int maxTries, int sleepTime, 
    Logger logger)
  {
    _info = info;
    _maxTries = maxTries;

    // A set, numeric property wins over the argument; for example, with the property at 5 and
    // maxTries 3, _maxTries becomes 5. A non-numeric value logs a warning and keeps 3.
    String maxTriesProp = System.getProperty(THEME_MAX_TRIES);
    if ( maxTriesProp != null )
    {
      try
      {
        _maxTries = Integer.parseInt(maxTriesProp);
      }
      catch( NumberFormatException e )
      {
        // Uses the logger parameter because _logger is not assigned until below.
        logger.warn(
        e.getLocalizedMessage() + " " +  THEME_MAX_TRIES + "=" + maxTriesProp, e);
      }
    }
    _sleepTime = sleepTime;
    _initializer = factoryInitializer;

    _logger = logger;
    // Logs the effective values, after any property override.
    if ( _logger.isDebugEnabled() )
    {
      _logger.debug("maxTries is: " + _maxTries);
      _logger.debug("sleep time is: " + _sleepTime);
    }
  }
	

  /**
   * This is the run method for this class.
   */
  @Override
  public void run()
  {
    String uri = _info.getURI();
    BufferedReader bf = null;
    InputSource in = null;
		
    // load internationalized strings
    String startMsg = RB.getStringResource("ThemesFactory.startfile.fmt.txt");
    String finishMsg = RB.getStringResource("ThemesFactory.endfile.fmt.txt");

    // With a null URI nothing is fetched, and initTaskComplete is still called for this task.
    if (uri != null)
    {
      try
      {
        // first get config file listing all available themes
        StringBuffer baseURL = new StringBuffer().append(uri);
        // base keeps the trailing slash so each config line can be appended as a relative name;
        // for a URI "X", base is "X/themes/" and the list is read from
        // "X/themes/ThemeXMLFiles.config".
        baseURL.append( "/themes/");
        String base = baseURL.toString();
        baseURL.append("ThemeXMLFiles.config");
        URL url = new URL(baseURL.toString());
        String baseFile = null;
        try
        {
          // Any Throwable from this read is logged and swallowed, leaving baseFile null, so no
          // theme files load, but the finally block still signals completion.
          baseFile = ServletUtil.readUrl(url, _maxTries, _sleepTime, null, 
           null, true);
        } catch( Throwable t) {
          String fmtMsg = RB.getStringResource("ThemesFactory.error.reading.url.fmt.txt");
          String msg = MessageFormat.format(fmtMsg,url.toString());
          _logger.error(msg, t);
        }
				
        if (baseFile != null)
        {
          bf = new BufferedReader(new StringReader( baseFile ));	
          String line = bf.readLine();
          URL u = null;
          String body = null;
					
          while (line != null)
          {
            // Each line of the list is appended unchanged to base to form one file URL.
            u = new URL(base + line);
            _logger.info(MessageFormat.format(startMsg, u.toString()));
            // This read has no catch of its own, so an exception here ends the whole loop and the
            // remaining files are skipped.
            body = ServletUtil.readUrl(u, _maxTries, _sleepTime, null, null, true);
            // A null body skips the file without the finish message.
            if ( body != null)
            {
              in = new InputSource(new StringReader(body) );
              _initializer.getThemesFactory().addThemeDef(
                in, uri );
              _logger.info(MessageFormat.format(finishMsg, u.toString()));
            } 
            line = bf.readLine();												
          }
        }
      }
      catch(ThemeException e)
      {
        // Each caught type is only logged; run never rethrows them.
        logError( e );
      }
      catch(MalformedURLException e)
      {
        logError( e );
      }
      catch(UnknownHostException e)
      {
        logError( e );
      }
      catch(IOException e)
      {
        logError( e );
      }
      finally
      {
        // done with this URI
        _initializer.initTaskComplete();

        // The reader wraps an in-memory string, so a close failure is only logged.
        if (bf != null)
        {
          try
          {
            bf.close();
          }
          catch(IOException e)
          {
            logError( e );
          }
        }
      }
    }
    else
    {
      _initializer.initTaskComplete();
    }

  }

  /**
   * Logs at error level with the localized message and the full stack trace.
   */
  private void logError( Exception e )
  {
    _logger.error(e.getLocalizedMessage(), e);
  }	
}
