/*
 * A log4j appender that tests open around the code under test. The constructor starts it, sets the
 * com.ralnoro level and attaches it to that logger's config. close detaches it and sets the level
 * to ERROR. Events go into a thread-safe list, so logging from other threads can be read by the
 * test.
 */
package com.ralnoro.webapp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.Property;

/** Collects the log4j events of the com.ralnoro loggers while it is open. */
public class CapturedLog extends AbstractAppender implements AutoCloseable {

  public final List<LogEvent> events = new CopyOnWriteArrayList<>();

  public CapturedLog(Level level) {
    super("captured", null, null, true, Property.EMPTY_ARRAY);
    // Started before it is attached, because log4j does not deliver events to an appender that is
    // not started.
    start();
    Configurator.setLevel("com.ralnoro", level);
    LoggerContext context = (LoggerContext) LogManager.getContext(false);
    context.getConfiguration().getLoggerConfig("com.ralnoro").addAppender(this, null, null);
    // updateLoggers makes existing loggers pick up the new appender and level.
    context.updateLoggers();
  }

  public void append(LogEvent event) {
    // toImmutable copies the event, because log4j may reuse a mutable event object after append
    // returns.
    events.add(event.toImmutable());
  }

  public void close() {
    LoggerContext context = (LoggerContext) LogManager.getContext(false);
    context.getConfiguration().getLoggerConfig("com.ralnoro").removeAppender(getName());
    // Sets ERROR, not whatever level was in force before the log was opened.
    Configurator.setLevel("com.ralnoro", Level.ERROR);
    context.updateLoggers();
  }
}
