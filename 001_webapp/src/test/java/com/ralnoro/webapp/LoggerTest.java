/*
 * Checks that Logger, once initialized, hands a warning to java.util.logging as a record whose
 * message puts the context before the text, and that the debug message leaves no record.
 */
package com.ralnoro.webapp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;

class LoggerTest {

  @Test
  void logsThroughThePlatformLoggingService() {
    List<String> messages = new ArrayList<>();
    Handler handler = new Handler() {
      public void publish(LogRecord record) {
        messages.add(record.getLevel() + " " + record.getMessage());
      }
      public void flush() {
      }
      public void close() {
      }
    };
    // The handler sits on the root logger so that it sees records from any named logger. The
    // finally block removes it so that later tests are unaffected.
    java.util.logging.Logger root = java.util.logging.Logger.getLogger("");
    root.addHandler(handler);
    try {
      Logger.init(LoggerTest.class.getName());
      Logger.warn("disk low", "ctx");
      Logger.debug("hidden", "ctx");
      assertEquals(List.of("WARNING ctx: disk low"), messages);
    } finally {
      root.removeHandler(handler);
    }
  }
}
