package com.ralnoro.webapp.servlet.util;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * Temporarily changes the level of a Log4j logger; destroy() restores
 * the previous level.
 */
public class SASTemporaryLogger {
	Level oldPriority;
	private Logger internalLogger = null;
	/**
	 * constructor for temporary logging
	 * @param logger
	 */
	public SASTemporaryLogger(Logger logger, Level newPriority)
	{
		internalLogger = logger;
		// Saved before the level changes so that destroy() can put it back.
		oldPriority = logger.getLevel();	
		Configurator.setLevel(logger,newPriority);
	}
	/**
	 * reset the log level to what ever it was before
	 */
	public void destroy()
	{
		// Restores the level saved at construction. The caller must call this, or the temporary
		// level stays.
		Configurator.setLevel(internalLogger,oldPriority);
	}
	
	}
