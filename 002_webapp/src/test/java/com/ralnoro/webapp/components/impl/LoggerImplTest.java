/*
 * Logs through LoggerImpl with user, session and generic contexts while a CapturedLog at INFO
 * collects the events. User and session messages go to a logger named after the user context's
 * class, and generic ones go to com.ralnoro.webapp. Debug output is dropped at INFO.
 * debugStackTrace with a null session logs the throwable at ERROR.
 */
package com.ralnoro.webapp.components.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.services.webapp.ServicesFacade;
import com.ralnoro.webapp.CapturedLog;
import com.ralnoro.webapp.ThemeServer;

import java.nio.file.Path;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LogEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoggerImplTest {

  @TempDir
  Path dir;

  @Test
  void logsForUserSessionAndGenericContexts() throws Exception {
    new ThemeServer(dir).close();
    UserContextInterface uc = ServicesFacade.getUserService().getUser("admin");
    LoggerImpl logger = new LoggerImpl();
    RuntimeException failure = new RuntimeException("broken");
    try (CapturedLog log = new CapturedLog(Level.INFO)) {
      // The {} placeholder is filled with the second argument, giving hello from Portal.
      logger.info("hello from {}", "Portal", uc);
      logger.warn("session", "Portal", uc.getSessionContext());
      // Below INFO, so no event: four events in all, not five.
      logger.debug("hidden", "Portal", uc);
      logger.error_UseGeneric("generic", "Portal");
      logger.debugStackTrace("Portal", failure, (SessionContextInterface) null);
      logger.dispose();

      assertEquals(4, log.events.size());
      LogEvent user = log.events.get(0);
      assertEquals("hello from Portal", user.getMessage().getFormattedMessage());
      assertEquals(uc.getClass().getCanonicalName(), user.getLoggerName());
      assertEquals(uc.getClass().getCanonicalName(), log.events.get(1).getLoggerName());
      // Event 2 is the generic error; event 3 is the stack trace logged with a null session
      // context.
      assertEquals("com.ralnoro.webapp", log.events.get(2).getLoggerName());
      assertSame(failure, log.events.get(3).getThrown());
      assertEquals(Level.ERROR, log.events.get(3).getLevel());
      assertTrue(logger.isInfoEnabled("Portal", uc));
      // Generic debug is off because CapturedLog set com.ralnoro to INFO.
      assertFalse(logger.isDebugEnabled_UseGeneric());
    }
  }
}
