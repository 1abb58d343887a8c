/* Stand-in for the platform's logger: hands each call on to java.util.logging. */
package com.ralnoro.services.logging;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JdkLogger implements LoggerInterface {

  private static final int[] LEVELS = { 10000, 20000, 30000, 40000 };
  private static final Level[] JDK_LEVELS = { Level.FINE, Level.INFO, Level.WARNING, Level.SEVERE };

  private final Logger _logger;

  public JdkLogger(String name) {
    _logger = Logger.getLogger(name);
  }

  public boolean isDebugEnabled() {
    return _logger.isLoggable(Level.FINE);
  }

  public boolean isDebugEnabled(String context) {
    return isDebugEnabled();
  }

  public boolean isInfoEnabled(String context) {
    return _logger.isLoggable(Level.INFO);
  }

  public void debug(String message, String context) {
    log(Level.FINE, message, context, null);
  }

  public void debug(String message, String context, Throwable t) {
    log(Level.FINE, message, context, t);
  }

  public void info(String message, String context) {
    log(Level.INFO, message, context, null);
  }

  public void warn(String message, String context) {
    log(Level.WARNING, message, context, null);
  }

  public void error(String message, String context) {
    log(Level.SEVERE, message, context, null);
  }

  public void error(String message, String context, Throwable t) {
    log(Level.SEVERE, message, context, t);
  }

  public int getLevel() {
    Level level = _logger.getLevel();
    if (level == null) return 0;
    int x = 0;
    while (x < JDK_LEVELS.length - 1 && JDK_LEVELS[x].intValue() < level.intValue())
      x++;
    return LEVELS[x];
  }

  public void setLevel(int level) {
    if (level == 0) {
      _logger.setLevel(null);
      return;
    }
    int x = 0;
    while (x < LEVELS.length - 1 && LEVELS[x] < level)
      x++;
    _logger.setLevel(JDK_LEVELS[x]);
  }

  public void destroy() {
    for (Handler h : _logger.getHandlers())
      h.flush();
  }

  private void log(Level level, String message, String context, Throwable t) {
    _logger.log(level, context + ": " + message, t);
  }
}
