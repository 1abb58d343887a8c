package com.ralnoro.webapp.themes;

import java.util.Map;

/**
 * Reads the theme content into a ThemesFactory. ThemesFactory.initialize
 * hands the initializer its factory and parameters, then calls init.
 */
public interface ThemesFactoryInitializer {

    void setThemesFactory(ThemesFactory tf);

    ThemesFactory getThemesFactory();

    void setParams(Map params) throws IllegalArgumentException;

    void init() throws ThemeException;

    boolean isRunning();

    boolean isFinished();

    /**
     * Returns once the reading has finished; at once if it never started.
     */
    void waitForFinish();

    /**
     * Called by each reading task when it has ended, whatever its outcome.
     */
    void initTaskComplete();
}
