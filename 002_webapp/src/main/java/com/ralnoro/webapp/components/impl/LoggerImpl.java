package com.ralnoro.webapp.components.impl;

import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *  Provides logging for the middletier through log4j, falling back to
 *  System.err when no logger is available.
 */
public class LoggerImpl
    implements org.picocontainer.Disposable, java.io.Serializable
{
    /**
     * Fixed so that instances serialized under this value keep deserializing after the class is
     * edited.
     */
    private static final long serialVersionUID = 768780380433211834L;

    /**
     * Fallback logger used by the _UseGeneric methods, and by getLogger when neither context
     * yields a logger.
     */
    private org.apache.logging.log4j.Logger _defaultLogger = LogManager.getLogger("com.ralnoro.webapp");

    /**
     *  public ctor
     */
    public LoggerImpl(com.ralnoro.webapp.components.services.ServicesManager servicesManager)
        throws com.ralnoro.services.InitializationException,
               java.rmi.RemoteException,
               com.ralnoro.services.ServiceException
    {
    }
    
    /**
     *  default ctor
     */
    public LoggerImpl()
        throws com.ralnoro.services.InitializationException,
               java.rmi.RemoteException,
               com.ralnoro.services.ServiceException
    {
    }
    
    // return true is logging for whichLevel is enabled for [generic context]
    private boolean isLoggingLevelEnabled_UseGeneric(Level whichLevel)
    {
        // The generic checks consult only the "com.ralnoro.webapp" logger, so its configured level
        // decides them.
        boolean retVal = false;
        Logger logger = getDefaultLogger();
        if(logger != null) retVal = logger.isEnabled(whichLevel);
        return retVal;
    }
	
    /**
     *  Return true is debug logging is enabled for library context
     *  Uses generic context
     */
    public boolean isDebugEnabled_UseGeneric()
    {
        return isLoggingLevelEnabled_UseGeneric(Level.DEBUG);
    }
    
    /**
     *  Return true is warn logging is enabled for library context.
     *  Uses generic context
     */
    public boolean isWarnEnabled_UseGeneric()
    {
        return isLoggingLevelEnabled_UseGeneric(Level.WARN);
    }
    
	/**
     *  Return true is error logging is enabled for library context.
     *  Uses generic context
     */
    public boolean isErrorEnabled_UseGeneric()
    {
        return isLoggingLevelEnabled_UseGeneric(Level.ERROR);
    }
	
    /**
     *  Return true is info logging is enabled for library context.
     *  Uses generic context
     */
    public boolean isInfoEnabled_UseGeneric()
    {
        return isLoggingLevelEnabled_UseGeneric(Level.INFO);
    }
    
    // return true if logging for whichLevel is enabled for library context for the given
    // sessionContext.
    private boolean isLoggingLevelEnabled(
        String loggingContext,
        SessionContextInterface sessionContext, 
        Level whichLevel)
    {
        boolean retVal = false;
        // The answer depends only on the logger picked from sessionContext and on the level; a
        // null sessionContext falls through to the default logger.
        Logger logger = getLogger(sessionContext, null);
        // A null logger counts as disabled.
        if(logger != null) retVal = logger.isEnabled(whichLevel);
        return retVal;
    }
    
    // return true if logging for whichLevel is enabled for library context for the given
    // userContext.
    private boolean isLoggingLevelEnabled(
        String loggingContext,
        UserContextInterface userContext, 
        Level whichLevel)
    {
        boolean retVal = false;
        // A null userContext or a getLogger failure leads to the default logger.
        Logger logger = getLogger(null, userContext);
        if(logger != null) retVal = logger.isEnabled(whichLevel);
        return retVal;
    }
     
    /**
     *  Return true if debug logging is enabled for library context for the given
     *  sessionContext.
     */
	public boolean isDebugEnabled(String debugContext, com.ralnoro.services.session.SessionContextInterface sessionContext)
    {
        return isLoggingLevelEnabled(debugContext, sessionContext, Level.DEBUG);
    }

    /**
     *  Return true if debug logging is enabled for library context for the given
     *  userContext.
     */
	public boolean isDebugEnabled(String debugContext, com.ralnoro.services.user.UserContextInterface userContext)
    {
        return isLoggingLevelEnabled(debugContext, userContext, Level.DEBUG);
    }
	
    /**
     *  Return true if warn logging is enabled for library context for the given
     *  sessionContext.
     */
	public boolean isWarnEnabled(String warnContext, com.ralnoro.services.session.SessionContextInterface sessionContext)
    {
        return isLoggingLevelEnabled(warnContext, sessionContext, Level.WARN);
    }

    /**
     *  Return true if warn logging is enabled for library context for the given
     *  userContext
     */
    public boolean isWarnEnabled(String warnContext, com.ralnoro.services.user.UserContextInterface userContext)
    {
        return isLoggingLevelEnabled(warnContext, userContext, Level.WARN);
    }
	
    /**
     *  Return true if error logging is enabled for library context for the given
     *  sessionContext.
     */
	public boolean isErrorEnabled(String errorContext, com.ralnoro.services.session.SessionContextInterface sessionContext)
    {
        return isLoggingLevelEnabled(errorContext, sessionContext, Level.ERROR);
    }

    /**
     *  Return true if error logging is enabled for library context for the given
     *  userContext
     */
    public boolean isErrorEnabled(String errorContext, com.ralnoro.services.user.UserContextInterface userContext)
    {
        return isLoggingLevelEnabled(errorContext, userContext, Level.ERROR);
    }
	
    /**
     *  Return true if info logging is enabled for library context for the given
     *  sessionContext.
     */
	public boolean isInfoEnabled(String infoContext, com.ralnoro.services.session.SessionContextInterface sessionContext)
    {
        return isLoggingLevelEnabled(infoContext, sessionContext, Level.INFO);
    }

    /**
     *  Return true if info logging is enabled for library context for the given
     *  userContext
     */
    public boolean isInfoEnabled(String infoContext, com.ralnoro.services.user.UserContextInterface userContext)
    {
        return isLoggingLevelEnabled(infoContext, userContext, Level.INFO);
    }

    // log the output if logging is enabled for logLevel and library context for the
    // given sessionContext
    private void log(String output, String loggingContext, Level logLevel,
                     SessionContextInterface sessionContext, Throwable throwable)
    {
        // Nothing is written when the level is off, not even to System.err.
        if(isLoggingLevelEnabled(loggingContext, sessionContext, logLevel)){
            Logger logger = getLogger(sessionContext, null);
            if(logger != null){
                if(throwable != null){
                    // Log4j treats loggingContext as a message parameter, so it shows only where
                    // output holds a "{}" placeholder. For example, "load failed in {}" with
                    // context "Portal" reads "load failed in Portal". The trailing Throwable fills
                    // no placeholder, so it is logged as the exception with its stack trace.
                    logger.log(logLevel, output, loggingContext, throwable);
                }
                else logger.log(logLevel, output, loggingContext);
            }
            else logToStdErr(loggingContext, output);
        }
    }
        
    // log the output if logging is enabled for logLevel and library context for the
    // given userContext
    private void log(String output, String loggingContext, Level logLevel,
                     UserContextInterface userContext, Throwable throwable)
    {
        if(isLoggingLevelEnabled(loggingContext, userContext, logLevel)){
            Logger logger = getLogger(null, userContext);
            if(logger != null){
                if(throwable != null){
                    // Same parameter handling as the sessionContext variant above.
                    logger.log(logLevel, output, loggingContext, throwable);
                }
                else logger.log(logLevel, output, loggingContext);
            }
            else logToStdErr(loggingContext, output);
        }
    }
    
    /**
     * Every level has session, user and generic overloads. All of them go through the private log
     * methods, which do the level check.
     */
    public void debug(String output, String loggingContext, SessionContextInterface sessionContext)
    {
        log(output, loggingContext, Level.DEBUG, sessionContext, null);
    }

    public void debug(String output, String loggingContext, Throwable throwable, SessionContextInterface sessionContext)
    {
        log(output, loggingContext, Level.DEBUG, sessionContext, throwable);
    }

    public void debug_UseGeneric(String output, String debugContext)
    {
	// The cast selects the SessionContextInterface overload; a bare null would match both context
	// types and not compile.
	debug(output, debugContext, (SessionContextInterface)null);
    }

    public void debug_UseGeneric(String output, String debugContext, Throwable throwable)
    {
        debug(output, debugContext, throwable, (SessionContextInterface)null);
    }

    public void debug(String output, String debugContext, UserContextInterface userContext)
    {
        log(output, debugContext, Level.DEBUG, userContext, null);
    }

    public void debug(String output, String debugContext, Throwable throwable, UserContextInterface userContext)
    {
        log(output, debugContext, Level.DEBUG, userContext, throwable);
    }
        
    public void warn(String output, String loggingContext, SessionContextInterface sessionContext)
    {
        log(output, loggingContext, Level.WARN, sessionContext, null);
    }

    public void warn(String output, String loggingContext, Throwable throwable, SessionContextInterface sessionContext)
    {
        log(output, loggingContext, Level.WARN, sessionContext, throwable);
    }

    public void warn_UseGeneric(String output, String loggingContext)
    {
	warn(output, loggingContext, (SessionContextInterface)null);
    }

    public void warn_UseGeneric(String output, String loggingContext, Throwable throwable)
    {
        warn(output, loggingContext, throwable, (SessionContextInterface)null);
    }

    public void warn(String output, String loggingContext, UserContextInterface userContext)
    {
        log(output, loggingContext, Level.WARN, userContext, null);
    }

    public void warn(String output, String loggingContext, Throwable throwable, UserContextInterface userContext)
    {
        log(output, loggingContext, Level.WARN, userContext, throwable);
    }
    
    public void error(String output, String loggingContext, SessionContextInterface sessionContext)
    {
        log(output, loggingContext, Level.ERROR, sessionContext, null);
    }

    public void error(String output, String loggingContext, Throwable throwable, SessionContextInterface sessionContext)
    {
        log(output, loggingContext, Level.ERROR, sessionContext, throwable);
    }

    public void error_UseGeneric(String output, String loggingContext)
    {
	error(output, loggingContext, (SessionContextInterface)null);
    }

    public void error_UseGeneric(String output, String loggingContext, Throwable throwable)
    {
        error(output, loggingContext, throwable, (SessionContextInterface)null);
    }

    public void error(String output, String loggingContext, UserContextInterface userContext)
    {
        log(output, loggingContext, Level.ERROR, userContext, null);
    }

    public void error(String output, String loggingContext, Throwable throwable, UserContextInterface userContext)
    {
        log(output, loggingContext, Level.ERROR, userContext, throwable);
    }
        
    public void info(String output, String loggingContext, SessionContextInterface sessionContext)
    {
        log(output, loggingContext, Level.INFO, sessionContext, null);
    }

    public void info(String output, String loggingContext, Throwable throwable, SessionContextInterface sessionContext)
    {
        log(output, loggingContext, Level.INFO, sessionContext, throwable);
    }

    public void info_UseGeneric(String output, String loggingContext)
    {
	info(output, loggingContext, (SessionContextInterface)null);
    }

    public void info_UseGeneric(String output, String loggingContext, Throwable throwable)
    {
        info(output, loggingContext, throwable, (SessionContextInterface)null);
    }

    public void info(String output, String loggingContext, UserContextInterface userContext)
    {
        log(output, loggingContext, Level.INFO, userContext, null);
    }

    public void info(String output, String loggingContext, Throwable throwable, UserContextInterface userContext)
    {
        log(output, loggingContext, Level.INFO, userContext, throwable);
    }
        
    public void debugStackTrace(String debugContext, Throwable t, SessionContextInterface sessionContext)
    {
        try{
            // With no session the trace goes out at ERROR through the generic logger, while a
            // given session uses DEBUG.
            if(sessionContext == null){ // use generic context
                error_UseGeneric(t.getMessage(), debugContext, t);
            }
            else{ // use specific sessionContext
                Logger logger = getLogger(sessionContext, null);
                // debugContext is a message parameter here too, and t is attached as the logged
                // exception.
                if((logger != null) && logger.isDebugEnabled()){
                    logger.debug(t.getMessage(), debugContext, t);
                }
                else if(logger == null){
                    logToStdErr(debugContext, t.getMessage());
                }
            }
        }
        catch(Exception e){
            // Any failure while logging drops to a one-line stderr message holding only the
            // throwable's message, with no stack trace.
            logToStdErr(debugContext, t.getMessage());
        }
    }

    public void debugStackTrace_UseGeneric(String debugContext, Throwable t)
    {
        // use generic context
        debugStackTrace(debugContext, t, (SessionContextInterface)null);
    }
        
    public void debugStackTrace(String debugContext, Throwable t, UserContextInterface userContext)
    {
        if(userContext == null){
            debugStackTrace_UseGeneric(debugContext, t);
        }
        else{
            try{
                // A remote failure while fetching the session falls back to the generic path. A
                // null session returned here reaches the same path through the null check in the
                // session overload.
                debugStackTrace(debugContext, t, userContext.getSessionContext());
            }
            catch(java.rmi.RemoteException re){
                debugStackTrace_UseGeneric(debugContext, t);
            }
        }
    }

    /**
     * Holds nothing that needs releasing; present to satisfy Disposable.
     */
    public void dispose()
    {
    }

    // return the log4j logger for the given sessionContext
    private Logger getLogger(
	com.ralnoro.services.session.SessionContextInterface sessionContext,
        UserContextInterface userContext
    )
    {
        Logger retVal = null;
        try{
        	// Loggers are named after the runtime class of the context. The order is userContext
        	// first, then the session's user context, then the session itself, then the default.
        	if(userContext != null) retVal = LogManager.getLogger(userContext.getClass());
        	
        	if((retVal == null) && (sessionContext != null)){
	            UserContextInterface userContextInner = sessionContext.getUserContext();
	            if(userContextInner != null) retVal = LogManager.getLogger(userContextInner.getClass());
	            else retVal = LogManager.getLogger(sessionContext.getClass());
        	}
        	if(retVal == null) retVal = getDefaultLogger();
        }
        catch(Exception e){
        	// An exception here, such as one from getUserContext, is printed, and the default
        	// logger is used.
        	e.printStackTrace();
        	retVal = getDefaultLogger();
        }
        return retVal;
    }
    
    private Logger getDefaultLogger(){
    	return _defaultLogger;
    }
    
    // funnel everything to System.err if log4j cannot be used
    private void logToStdErr(String context, String output)
    {
        // Written as "context: output", e.g. "Portal: load failed".
        System.err.println(context + ": " + output);
    }
}
