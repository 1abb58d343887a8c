/*
 * Answers GET requests as plain text. The theme parameter is screened, and THEME_FALLBACK is used
 * when the result is null. The theme is looked up for the privileged user and placed on the
 * request. The ThemesUtil helpers then read it from there to write the theme name, background,
 * stylesheet links and default theme name. Any exception inside becomes a ServletException.
 */
package com.ralnoro.example;

import com.ralnoro.preferences.SASProfileInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.webapp.input.screening.InputScreener;
import com.ralnoro.webapp.servlet.util.ServletUtil;
import com.ralnoro.webapp.themes.util.ThemesUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * GET ?theme=NAME writes the theme (read from the themes registry), its background and style
 * sheet links, and the name of the default theme of the ThemesManager component.
 */
public class ThemeServlet extends HttpServlet {

	protected void doGet(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{
		// In ThemeServletTest, <blue> screens to blue; a null result selects the fallback theme.
		String name = InputScreener.screen(request.getParameter("theme"));
		if (name == null) {
			name = ServletUtil.THEME_FALLBACK;
		}
		response.setContentType("text/plain");
		PrintWriter out = response.getWriter();
		try {
			UserContextInterface uc = ServletUtil.getPrivUserContext(request);
			// Must be set before the ThemesUtil calls below, which read the theme from this
			// attribute.
			request.setAttribute("sas.framework.themeobject", ServletUtil.getTheme(uc, getServletContext(), name));
			out.println("theme: " + ThemesUtil.getThemeName(request));
			out.println("background: " + ThemesUtil.getThemeBackground(request));
			// getThemeStyles ends each link with its own newline, so print is used instead of
			// println.
			out.print(ThemesUtil.getThemeStyles((SASProfileInterface) null, request));
			out.println("default theme: " + ThemesUtil.getDefaultTheme(uc, request).getName());
		} catch (Exception e) {
			// Checked and runtime exceptions alike are wrapped, so the container sees one
			// exception type.
			throw new ServletException(e);
		}
	}
}
