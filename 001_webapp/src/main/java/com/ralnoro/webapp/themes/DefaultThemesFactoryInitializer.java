package com.ralnoro.webapp.themes;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.webapp.i18n.RB;
import com.ralnoro.webapp.themes.util.MetadataUtil;
import com.ralnoro.webapp.themes.util.ThemesDescriptorFetcher;
import com.ralnoro.webapp.themes.util.ThemesRegistryInfo;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads the theme descriptors of every entry of the themes registry in
 * metadata into the ThemesFactory, one entry after another on the calling
 * thread. The state moves from STATE_INIT to STATE_RUNNING in init, and to
 * STATE_COMPLETED when the last entry's fetcher reports back; the factory
 * then builds its themes.
 */
public class DefaultThemesFactoryInitializer implements ThemesFactoryInitializer {

    static final int STATE_INIT = 0;

    static final int STATE_RUNNING = 1;

    static final int STATE_COMPLETED = 2;

    private ThemesFactory _factory = null;

    private UserContextInterface _user = null;

    private int _maxRetries = ThemesFactory.MAXIMUM_RETRIES_20;

    private int _retryPause = ThemesFactory.SLEEP_TIME_4000;

    private volatile int _currentState = STATE_INIT;

    private boolean _isLastFetcher = false;

    public void setThemesFactory(ThemesFactory tf) {
        _factory = tf;
        tf.setInitializer (this);
    }

    public ThemesFactory getThemesFactory() {
        return _factory;
    }

    /**
     * Reads metadataUser, maxRetries and retryPause, the numbers as decimal
     * strings, as ThemesFactory passes them.
     */
    public void setParams(Map params) throws IllegalArgumentException {
        _user = (UserContextInterface) params.get ("metadataUser");
        if (_user == null) {
            throw new IllegalArgumentException ();
        }
        if (params.get ("maxRetries") != null) {
            _maxRetries = Integer.parseInt ((String) params.get ("maxRetries"));
        }
        if (params.get ("retryPause") != null) {
            _retryPause = Integer.parseInt ((String) params.get ("retryPause"));
        }
    }

    public void init() throws ThemeException {
        _currentState = STATE_RUNNING;
        Map registry = null;
        try {
            registry = MetadataUtil.getThemesRegistry (MetadataUtil
                .findThemeMetadata (_user));
        }
        catch (ServiceException s) {
            _currentState = STATE_INIT;
            throw new ThemeException (s.getMessage (), s);
        }
        catch (RemoteException r) {
            _currentState = STATE_INIT;
            throw new ThemeException (r.getMessage (), r);
        }
        if (registry.isEmpty ()) {
            _currentState = STATE_INIT;
            throw new ThemeException (RB
                .getStringResource ("ThemesFactory.emptyregistry.txt"));
        }
        Iterator iter = registry.values ().iterator ();
        while (iter.hasNext ()) {
            ThemesRegistryInfo info = (ThemesRegistryInfo) iter.next ();
            // read before the fetcher runs: it reports back from its finally block
            _isLastFetcher = ! iter.hasNext ();
            new ThemesDescriptorFetcher (this, info, _maxRetries, _retryPause)
                .run ();
        }
    }

    public boolean isRunning() {
        return _currentState == STATE_RUNNING;
    }

    public boolean isFinished() {
        return _currentState == STATE_COMPLETED;
    }

    public void waitForFinish() {
        if (_currentState == STATE_INIT) {
            return;
        }
        while (_currentState != STATE_COMPLETED) {
            try {
                Thread.sleep (250);
            }
            catch (InterruptedException ie) {
                // an interrupt ends the wait and stays set on the thread
                Thread.currentThread ().interrupt ();
                return;
            }
        }
    }

    public void initTaskComplete() {
        if (_isLastFetcher) {
            _factory.finish ();
            _currentState = STATE_COMPLETED;
        }
    }
}
