/*
 * Runs ThemeServlet against a mock servlet context that sets the privileged user and lists the two
 * components, while ThemeServer serves blue and default. A theme parameter written as <blue> must
 * come out as the blue theme with its background, its two stylesheet links and the default theme's
 * name.
 */
package com.ralnoro.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralnoro.webapp.ThemeServer;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

class ThemeServletTest {

  @TempDir
  Path dir;

  @Test
  void writesTheScreenedThemeReadFromTheRegistry() throws Exception {
    try (ThemeServer server = new ThemeServer(dir)) {
      server.listBlueAndDefault();
      MockServletContext context = new MockServletContext();
      // Set by literal name; the servlet reads the privileged user id and the component list from
      // these parameters.
      context.addInitParameter("metadata-privilegeduserid", "admin");
      context.addInitParameter("components", "com.ralnoro.webapp.components.services.ServicesManager"
          + " com.ralnoro.webapp.themes.components.impl.ThemesManagerImpl");
      ThemeServlet servlet = new ThemeServlet();
      // init hands the servlet this context, which getServletContext returns inside doGet.
      servlet.init(new MockServletConfig(context));
      MockHttpServletRequest request = new MockHttpServletRequest(context, "GET", "/theme");
      request.setParameter("theme", "<blue>");
      MockHttpServletResponse response = new MockHttpServletResponse();

      // service dispatches the GET to doGet.
      servlet.service(request, response);

      String link = "<link rel=stylesheet href=\"" + server.uri() + "/themes/blue/styles/";
      // The screened parameter <blue> yields blue, and the default theme is written by its name,
      // default, not its label Default.
      assertEquals("theme: blue\nbackground: navy\n" + link + "a.css\" type=\"text/css\">\n" + link
          + "b.css\" type=\"text/css\">\ndefault theme: default\n", response.getContentAsString());
    }
  }
}
