/*
 * Loads theme definitions for a user by reading a registry from theme metadata and handing each
 * registry entry to a ThemesDescriptorFetcher. Each fetcher adds the definitions it reads to the
 * shared ThemesManager and reports back through initTaskComplete(). setParams() may replace the
 * user and the retry settings before init() runs. The state moves from init to running when init()
 * starts, and to completed when the task for the last registry entry reports done. Fetchers run
 * one after another on the caller's thread, so init() returns only after every entry has been
 * handled; waitForFinish() lets other callers block until then.
 */
package com.ralnoro.webapp.themes.components.impl;

import com.ralnoro.webapp.themes.util.MetadataUtil;
import com.ralnoro.webapp.themes.util.ThemesRegistryInfo;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.webapp.i18n.RB;
import com.ralnoro.webapp.themes.ThemeException;
import com.ralnoro.webapp.themes.ThemesFactory;
import com.ralnoro.webapp.themes.components.ThemesManager;
import com.ralnoro.webapp.themes.components.ThemesManagerInitializer;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DefaultThemesManagerInitializer implements ThemesManagerInitializer, Serializable {
	public DefaultThemesManagerInitializer(
			ThemesManager manager,
			UserContextInterface user,
			Logger logger) {
		_manager = manager;
		_user = user;
		_logger = logger;
	}
	/**
	 * The states are held in _currentState: in this class only init() moves it to running and only
	 * initTaskComplete() moves it to completed.
	 */
	private static final long serialVersionUID = -7523098892778249098L;
	private final String _loggingContext = this.getClass().getName();
	final static int STATE_INIT = 0;
	final static int STATE_RUNNING = 1;
	final static int STATE_COMPLETED = 2;
	protected ThemesManager _manager;
	private UserContextInterface _user;
	/**
	 * These are the defaults for how many times each URL read is tried and the pause between
	 * tries, and they are passed to every fetcher. setParams() can replace them, and a system
	 * property read by the fetcher can still override the try count.
	 */
	private int _maxRetries = ThemesFactory.MAXIMUM_RETRIES_20;
	private int _retryWait = ThemesFactory.SLEEP_TIME_4000;
	protected int _currentState = STATE_INIT;
	/**
	 * This is true only while the registry's final entry is being handled; initTaskComplete() uses
	 * it to tell the last task from earlier ones.
	 */
	private boolean _isLastFetcher = false;
	private Logger _logger;
	
	/* (non-Javadoc)
	 * @see com.ralnoro.webapp.themes.components.ThemesManagerInitializer#getThemesFactory()
	 */
	public ThemesManager getThemesFactory(){
		return _manager;
	}
	/* (non-Javadoc)
	 * @see com.ralnoro.webapp.themes.components.ThemesManagerInitializer#init()
	 */
	public void init() throws ThemeException {
		// The state is marked running first, so from here on waitForFinish() no longer returns at
		// once.
		_currentState = DefaultThemesManagerInitializer.STATE_RUNNING;
		Map regisMap = null;
		// Lookup failures from the metadata service or from remote calls are rethrown as
		// ThemeException, keeping the original as the cause.
		try {
			regisMap = MetadataUtil.getThemesRegistry(MetadataUtil.findThemeMetadata(_user));
		} catch (ServiceException s) {
			throw new ThemeException(s.getMessage(), s);
		} catch (RemoteException r){
			throw new ThemeException(r.getMessage(), r);
		}
		Set set = regisMap.keySet();
		if(!set.isEmpty()){
			Iterator iter = set.iterator();
			while (iter.hasNext()) {
			    ThemesRegistryInfo info = (ThemesRegistryInfo) regisMap
				.get(iter.next());
			// This is worked out before the entry is processed. With entries A, B and C it is
			// false for A and B and true for C, so only C's completion marks the whole job
			// completed. That works because startFetcher() runs each fetcher to the end before the
			// loop moves on.
			_isLastFetcher = !iter.hasNext();
			if (info != null) {
				startFetcher(info, _maxRetries, _retryWait, _user);
			} else {
				// An entry with nothing to fetch is a task that has ended too.
				initTaskComplete();
			}
			}
		} else {
			// An empty registry is logged as a warning and rejected, since there is nothing to
			// load.
			String errorMsg = RB.getStringResource("ThemesFactory.emptyregistry.txt", Locale.getDefault());
			LogManager.getLogger(_user.getClass()).warn("\n\n\n" + errorMsg + "\n\n\n", _loggingContext);
			throw new ThemeException(errorMsg);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.webapp.themes.components.ThemesManagerInitializer#isFinished()
	 */
	public boolean isFinished() {
		return _currentState == DefaultThemesManagerInitializer.STATE_COMPLETED;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.webapp.themes.components.ThemesManagerInitializer#isRunning()
	 */
	public boolean isRunning() {
		return (_currentState == DefaultThemesManagerInitializer.STATE_RUNNING);
	}
	/* (non-Javadoc)
	 * @see com.ralnoro.webapp.themes.components.ThemesManagerInitializer#setParams(java.util.Map)
	 */
	public void setParams(Map params) throws IllegalArgumentException {
		try{
			// The metadata user is required: a value of the wrong type or a missing key both raise
			// IllegalArgumentException. A valid user replaces the one given to the constructor.
			_user = (UserContextInterface) params.get("metadataUser");
		} catch (ClassCastException cce){
			throw new IllegalArgumentException(cce.getLocalizedMessage());
		}
		if (_user == null){
			throw new IllegalArgumentException();
		}
		// Each optional setting may be a String or an Integer; other types and absent keys keep
		// the current value. A non-numeric String makes Integer.parseInt throw
		// NumberFormatException, which is itself an IllegalArgumentException.
		for (int x = 0; x < 3; x++)
		{
			Object param = null;
			switch(x){
				case 0:
					param = params.get("maxRetries");
					if (param != null){
						if (param instanceof String){
							_maxRetries = Integer.parseInt((String) param);
						} else {
							if (param instanceof Integer){
								_maxRetries = ((Integer) param).intValue();
							}
						}
					}
					break;
				case 1:
					param = params.get("retryPause");
					if (param != null){
						if (param instanceof String){
							_retryWait = Integer.parseInt((String) param);
						} else {
							if (param instanceof Integer){
								_retryWait = ((Integer) param).intValue();
							}
						}
					}
					break;
				case 2:
					param = params.get("socketTimeout");
					break;
				default:
					break;
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.webapp.themes.components.ThemesManagerInitializer#initTaskComplete()
	 */
	public void initTaskComplete() {
		// Calls for earlier entries change nothing; only the call made while the last entry is
		// being handled completes the job.
		if (_isLastFetcher) {
			_currentState = DefaultThemesManagerInitializer.STATE_COMPLETED;
		}
	}	
	
	/* (non-Javadoc)
	 * @see com.ralnoro.webapp.themes.components.ThemesManagerInitializer#waitForFinish()
	 */
	public void waitForFinish() {
		// Before init() there is nothing to wait for, so the method returns at once.
		if(_currentState == DefaultThemesManagerInitializer.STATE_INIT){
			return;
		}
		// Polls every 250 ms. An interrupt ends the wait and stays set on the thread.
		while(_currentState != DefaultThemesManagerInitializer.STATE_COMPLETED ){
			try {
				Thread.sleep(250);
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
	/**
	 * The fetcher runs directly on the current thread rather than on a new one. The call returns
	 * only after all of the entry's theme files have been handled and initTaskComplete() has been
	 * called.
	 */
	protected void startFetcher(ThemesRegistryInfo info, int maxRetries, int retryWait, UserContextInterface uc) {
		ThemesDescriptorFetcher fetcher = new ThemesDescriptorFetcher(this, info, maxRetries, retryWait, _logger );
		fetcher.run();
	}
}
