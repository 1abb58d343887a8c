/*
 * Writes a registry file of pipe-separated lines, points InformationService at it through a system
 * property, and reads the themes registry for the admin user through MetadataUtil. Only lines of
 * the theme component type appear, keyed by their name. Each entry carries its connection URI, or
 * null when that field is empty.
 */
package com.ralnoro.webapp.themes.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ralnoro.services.information.InformationService;
import com.ralnoro.services.webapp.ServicesFacade;
import com.ralnoro.webapp.ThemeServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MetadataUtilTest {

  @TempDir
  Path dir;

  @Test
  void registryHoldsEachThemeComponentWithItsConnection() throws Exception {
    new ThemeServer(dir).close();
    Path repository = dir.resolve("registry.txt");
    // A comment line, two theme entries (one with no connection) and one entry of another
    // component type.
    Files.writeString(repository, "# registry\n"
        + "DeployedComponent|SAS Presentation Theme|Themes A|https://themes.example:8443/themes\n"
        + "DeployedComponent|SAS Presentation Theme|Themes B|\n"
        + "DeployedComponent|Other Component|Other|http://other.example:80/other\n");
    // The property is set for the whole JVM and is not cleared after this test.
    System.setProperty(InformationService.REPOSITORY_FILE, repository.toString());

    Map registry = MetadataUtil.getThemesRegistry(MetadataUtil.findThemeMetadata(
        ServicesFacade.getUserService().getUser("admin")));

    // Only the two theme entries count; the comment line and the Other component are left out.
    assertEquals(2, registry.size());
    assertEquals("https://themes.example:8443/themes", ((ThemesRegistryInfo) registry.get("Themes A")).getURI());
    assertNull(((ThemesRegistryInfo) registry.get("Themes B")).getURI());
  }
}
