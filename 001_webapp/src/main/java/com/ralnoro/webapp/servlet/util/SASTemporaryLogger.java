package com.ralnoro.webapp.servlet.util;

import com.ralnoro.services.logging.LoggerInterface;

/**
 * Temporarily changes the level of a platform logger; destroy() restores the
 * previous level.
 */
public class SASTemporaryLogger {

  private LoggerInterface _logger;
  private int _oldLevel;

  /**
   * @param logger the logger whose level changes
   * @param level the platform's int level, such as 10000 for debug
   */
  public SASTemporaryLogger(LoggerInterface logger, int level) {
    _logger = logger;
    _oldLevel = logger.getLevel();
    logger.setLevel(level);
  }

  /**
   * Puts back the level that the logger had before.
   */
  public void destroy() {
    _logger.setLevel(_oldLevel);
  }
}
