/*
 * Static helpers that read the current Theme from the request attribute
 * "sas.framework.themeobject". Only getDefaultTheme consults the ThemesManager component, and it
 * falls back to the request's theme when the named theme is not valid. Several overloads ignore
 * their user context or profile argument and return the same request-scoped theme.
 */
package com.ralnoro.webapp.themes.util;

import com.ralnoro.midtier.components.container.util.impl.ComponentsUtil;
import com.ralnoro.preferences.SASProfileInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.webapp.themes.Image;
import com.ralnoro.webapp.themes.Theme;
import com.ralnoro.webapp.themes.components.ThemesManager;
import com.ralnoro.webapp.i18n.RB;

import java.rmi.RemoteException;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThemesUtil {

	/**
	 * Locates the ThemesManager for this request. An invalid name logs a localized warning,
	 * passing the user context as an extra parameter when there is one, and returns the request's
	 * theme instead; a valid name returns the manager's theme.
	 */
	private static final Theme getTheme(String name, UserContextInterface uc, HttpServletRequest request) throws RemoteException {
		Theme theme = null;
		ThemesManager tf = (ThemesManager) ComponentsUtil.locateComponent(ThemesManager.class, request);
		Logger logger = org.apache.logging.log4j.LogManager.getLogger(ThemesUtil.class);
	
		if (!tf.isValidTheme(name)) {
			if (uc != null) {
				logger.warn(RB.getStringResource("error.theme.txt", request.getLocale()), uc);	
			} else {
				logger.warn(RB.getStringResource("error.theme.txt", request.getLocale()));
			}

			theme =  (Theme)request.getAttribute("sas.framework.themeobject");
		} else {
			theme = tf.getTheme(name);
		}
		return theme;
	}

	/**
	 * Looks up the theme named "default" through the manager, with the request-theme fallback.
	 */
	public static final Theme getDefaultTheme(UserContextInterface uc, HttpServletRequest request) throws RemoteException {
		return  getTheme("default",uc,request);	
	}

	/**
	 * The user context is ignored; only the request attribute is read.
	 */
	public static final Theme getTheme(UserContextInterface uc, HttpServletRequest request) throws RemoteException {
		return  (Theme)request.getAttribute("sas.framework.themeobject");
	}

	public static String getThemeName(HttpServletRequest request) throws RemoteException {
		Theme theme =  (Theme)request.getAttribute("sas.framework.themeobject");
		return theme.getName();
	}

  public static String getThemeBackground(HttpServletRequest request) throws RemoteException {

    // "white" is returned when there is no request theme or it has no "banner_background" image;
    // otherwise the image's file value is returned.
    String themeBackground = "white";
    Theme theme =  (Theme)request.getAttribute("sas.framework.themeobject");
    if (theme != null) {
      com.ralnoro.webapp.themes.Image b = theme.getImage("banner_background");
      if (b != null) {
        themeBackground = b.getFile();
      } 
    }
    return themeBackground;
  }
	/**
	 * The user context is not used; the theme name comes from the theme stored on the request.
	 */
	public static String getThemeName(UserContextInterface uc, HttpServletRequest request) throws RemoteException {
		return getThemeName(request);
	}


/**
   * Builds link tags for the theme's screen style sheets.
   */  
  public static String getThemeStyles(SASProfileInterface profile, HttpServletRequest request) throws Exception
  {
    Theme theme = ThemesUtil.getTheme(profile,request);
    // Emits one link line per SCREEN style sheet entry, each ending in a newline; two entries give
    // two lines, and none gives an empty string.
    Iterator itStyles = theme.getStyleSheets("SCREEN").iterator();
	    StringBuffer sb = new StringBuffer();
	    while(itStyles.hasNext()) {
		sb.append("<link rel=stylesheet href=\"" + itStyles.next() + "\" type=\"text/css\">\n");
	    }
    return sb.toString();
  }
  

  /**
   * The profile is not used; the theme is the one stored on the request.
   */
  public static Theme getTheme(SASProfileInterface profile, HttpServletRequest request)throws Exception {
	return (Theme)request.getAttribute("sas.framework.themeobject");
  }


}
