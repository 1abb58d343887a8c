/*
 * Stand-in for the platform's logger. Levels are the platform's int levels: 10000 debug, 20000
 * info, 30000 warn, 40000 error; 0 means the level is inherited.
 */
package com.ralnoro.services.logging;

public interface LoggerInterface {

  boolean isDebugEnabled();

  boolean isDebugEnabled(String context);

  boolean isInfoEnabled(String context);

  void debug(String message, String context);

  void debug(String message, String context, Throwable t);

  void info(String message, String context);

  void warn(String message, String context);

  void error(String message, String context);

  void error(String message, String context, Throwable t);

  int getLevel();

  void setLevel(int level);

  void destroy();
}
