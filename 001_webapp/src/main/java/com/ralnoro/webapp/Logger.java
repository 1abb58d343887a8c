package com.ralnoro.webapp;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.logging.LoggerInterface;
import com.ralnoro.services.webapp.ServicesFacade;
import com.ralnoro.webapp.i18n.RB;

import java.rmi.RemoteException;
import java.util.Locale;

/**
 * Provides logging capabilities.
 */
public final class Logger {

  private static LoggerInterface logger = null;
  
  private static final String RB_KEY = "Logger.";

  /**
   * Initializes the Logger class to make logging calls.
   * 
   * @param className the name of the class that the calling class uses for the
   *          default logger context
   */
  public static void init(String className) {
    try {
      if (logger != null) return;

      logger = ServicesFacade.getLoggingService().getLogger(className);
    } catch (RemoteException e) {
      String msg = RB.getStringResource(RB_KEY + "initfailed.txt", Locale.getDefault());
      logToStdErr("com.ralnoro.webapp.Logger", msg + e);
    } catch (ServiceException e) {
      String msg = RB.getStringResource(RB_KEY + "initfailed.txt", Locale.getDefault());
      logToStdErr("com.ralnoro.webapp.Logger", msg + e);
    }
  }

  /**
   * Returns true if the named debug context is enabled; otherwise, returns
   * false.
   * 
   * @param debugContext the context to check
   */
  public static boolean isDebugEnabled(String debugContext) {
    if (logger == null) return false;
    return logger.isDebugEnabled(debugContext);
  }

  /**
   * Logs debugging messages.
   * 
   * @param output the string to log
   * @param debugContext the context of the debugging
   */
  public static void debug(String output, String debugContext) {
    try {
      if (logger != null && logger.isDebugEnabled(debugContext)) logger.debug(output, debugContext);
    } catch (Exception e) {
      logToStdErr(debugContext, output);
    }
  }

  /**
   * Logs debugging messages with the specified throwable.
   * 
   * @param output the string to log
   * @param debugContext the context of the debugging
   * @param t the throwable to log
   */
  public static void debug(String output, String debugContext, Throwable t) {
    try {
      if (logger != null && logger.isDebugEnabled(debugContext)) logger.debug(output, debugContext, t);
    } catch (Exception e) {
      logToStdErr(debugContext, output);
    }
  }

  /**
   * Logs error messages.
   * 
   * @param output the string to log
   * @param errorContext the context of the error
   */
  public static void error(String output, String errorContext) {
    try {
      logger.error(output, errorContext);
    } catch (Exception e) {
      logToStdErr(errorContext, output);
    }
  }

  /**
   * Logs error messages with the specified throwable.
   * 
   * @param message the string to log
   * @param errorContext the context of the error
   * @param t the throwable to log
   */
  public static void error(String message, String errorContext, Throwable t) {
    try {
      logger.error(message, errorContext, t);
    } catch (Exception e) {
      logToStdErr(errorContext, message);
    }
  }

  /**
   * Dumps the stack trace.
   * 
   * @param debugContext the context of the debugging
   * @param t the throwable to log
   */
  public static void debugStackTrace(String debugContext, Throwable t) {
    try {
      if (logger.isDebugEnabled()) logger.debug(t.getMessage(), debugContext, t);
    } catch (Exception e) {
      logToStdErr(debugContext, t.getMessage());
    }
  }

  /**
   * Logs messages to standard error.
   * 
   * @param context the context for the message
   * @param output the output to log
   */
  private static void logToStdErr(String context, String output) {
    System.err.println(context + ": " + output);
  }

  /**
   * Returns true if the named information context is enabled; otherwise,
   * returns false.
   * 
   * @param infoContext the context to check
   */
  public static boolean isInfoEnabled(String infoContext) {
    if (logger == null) return false;
    return logger.isInfoEnabled(infoContext);
  }

  /**
   * Logs information messages.
   * 
   * @param output the string to log
   * @param infoContext the context of the information
   */
  public static void info(String output, String infoContext) {
    try {
      if (logger != null && logger.isInfoEnabled(infoContext)) logger.info(output, infoContext);
    } catch (Exception e) {
      logToStdErr(infoContext, output);
    }
  }

  /**
   * Logs warnings.
   * 
   * @param output the string to log
   * @param warningContext the context of the warning
   */
  public static void warn(String output, String warningContext) {
    try {
      logger.warn(output, warningContext);
    } catch (Exception e) {
      logToStdErr(warningContext, output);
    }
  }

  /**
   * Destroys the underlying logger.
   */
  public static void destroy() {
    if (logger != null) logger.destroy();
    logger = null;
  }
}
