package com.ralnoro.webapp.themes.components.impl;

import com.ralnoro.services.InitializationException;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.webapp.components.services.ServicesManager;
import com.ralnoro.webapp.servlet.util.ServletUtil;
import com.ralnoro.webapp.themes.Theme;
import com.ralnoro.webapp.themes.ThemeException;
import com.ralnoro.webapp.themes.ThemesFactory;
import com.ralnoro.webapp.themes.components.ThemesManager;

import java.rmi.RemoteException;
import java.util.Collections;

import javax.servlet.ServletContext;

import org.apache.logging.log4j.Logger;
import org.xml.sax.InputSource;

/**
 * The ThemesManager component: reads the themes registry as the privileged metadata user
 * when the container makes it, and keeps the themes in a ThemesFactory of its own.
 */
public class ThemesManagerImpl implements ThemesManager {
	private ThemesFactory _factory;

	/**
	 * @param servletContext holds the privileged user id under ServletUtil.PRIV_USERID
	 * @param servicesManager signs the privileged user in
	 * @param logger for all library logging
	 */
	public ThemesManagerImpl(ServletContext servletContext, ServicesManager servicesManager, Logger logger)
		throws ThemeException, InitializationException, RemoteException, ServiceException
	{
		_factory = new ThemesFactory(Collections.EMPTY_SET);
		String privuser = servletContext.getInitParameter(ServletUtil.PRIV_USERID);
		UserContextInterface user = servicesManager.getUserService().getUser(privuser);
		new DefaultThemesManagerInitializer(this, user, logger).init();
		_factory.finish();
	}

	public boolean isValidTheme(String name) {
		return _factory.isValidTheme(name);
	}

	public Theme getTheme(String name) {
		return _factory.getTheme(name);
	}

	public void addThemeDef(InputSource source, String urlPrefix) throws ThemeException {
		_factory.addThemeDef(source, urlPrefix);
	}
}
