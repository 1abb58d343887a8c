/*
 * Checks how ThemesFactory builds themes from XML descriptors given as streams or as a directory,
 * and how it reports malformed XML. It then drives DefaultThemesFactoryInitializer over a registry
 * file written into the temporary directory. It also runs a ThemesDescriptorFetcher for a registry
 * entry that has no port. Each test builds its own factory. The initializer tests open and close a
 * ThemeServer on the directory before the user service is asked for admin.
 */
package com.ralnoro.webapp.themes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.services.webapp.ServicesFacade;
import com.ralnoro.webapp.ThemeServer;
import com.ralnoro.webapp.themes.util.ThemesDescriptorFetcher;
import com.ralnoro.webapp.themes.util.ThemesRegistryInfo;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ThemesDefinitionTest {

  @TempDir
  Path dir;

  /**
   * Turns a descriptor string into bytes in the platform default charset, wrapped as the stream
   * form that the Set constructor of ThemesFactory takes.
   */
  private static ByteArrayInputStream stream(String xml) {
    return new ByteArrayInputStream(xml.getBytes());
  }

  @Test
  void oneThemeDefinedInTwoSourcesMerges() throws Exception {
    // Both descriptors define blue; the second adds stylesheet c for the screen, with the media
    // written as Screen.
    ThemesFactory tf = new ThemesFactory(Set.of(stream(ThemeServer.BLUE), stream(ThemeServer.DOCTYPE
        + "<themes><theme name=\"blue\" label=\"Navy\" URIPath=\"/themes/blue\"><styles>"
        + "<stylesheet name=\"c\" order=\"3\" media=\"Screen\" file=\"c.css\"/></styles></theme></themes>")));

    assertEquals(List.of("blue"), tf.getThemeNames());
    // Three screen sheets: c joins the two sheets from the first descriptor instead of replacing
    // them, and media Screen is matched by the name SCREEN.
    assertEquals(3, tf.getTheme("blue").getStyleSheets("SCREEN").size());
    // The printer sheet comes only from the first descriptor and carries its URIPath prefix.
    assertEquals(List.of("/themes/blue/styles/p.css"), tf.getTheme("blue").getStyleSheets("PRINTER"));
  }

  @Test
  void aDirectoryGivesTheThemesOfItsXmlFiles() throws Exception {
    Files.writeString(dir.resolve("green.xml"), ThemeServer.GREEN);
    // Same content under a .txt name; only .xml files are read, so blue stays unknown.
    Files.writeString(dir.resolve("blue.txt"), ThemeServer.BLUE);
    ThemesFactory tf = new ThemesFactory(dir.toString());
    assertTrue(tf.isValidTheme("green"));
    assertFalse(tf.isValidTheme("blue"));
    // A null first argument still yields the theme's label, Green.
    assertEquals("Green", tf.getTranslationString(null, "green"));
  }

  @Test
  void malformedXmlIsAThemeException() {
    // The unclosed root element makes parsing fail, and the failure reaches the caller as a
    // ThemeException with this fixed message.
    ThemeException e = assertThrows(ThemeException.class, () -> new ThemesFactory(stream("<themes>")));
    assertEquals("A theme file could not be parsed.", e.getMessage());
  }

  /**
   * Builds an initializer over the given registry text. The ThemeServer is opened and closed on
   * the directory before repository.txt is written, the factory starts with no themes, and the
   * metadataUser parameter carries the admin user context.
   */
  private DefaultThemesFactoryInitializer initializer(String repository) throws Exception {
    new ThemeServer(dir).close();
    Files.writeString(dir.resolve("repository.txt"), repository);
    DefaultThemesFactoryInitializer initializer = new DefaultThemesFactoryInitializer();
    initializer.setThemesFactory(new ThemesFactory(Collections.EMPTY_SET));
    Map params = new HashMap();
    params.put("metadataUser", ServicesFacade.getUserService().getUser("admin"));
    initializer.setParams(params);
    return initializer;
  }

  @Test
  void anEmptyRegistryIsAThemeException() throws Exception {
    DefaultThemesFactoryInitializer initializer = initializer("");

    // With no registry entries init throws, and the initializer is not left running.
    assertThrows(ThemeException.class, initializer::init);
    assertFalse(initializer.isRunning());
  }

  @Test
  void registryEntriesWithoutConnectionOrPortStillReportBack() throws Exception {
    // One entry of the theme component type with an empty connection field; init still reaches
    // isFinished.
    DefaultThemesFactoryInitializer initializer = initializer("DeployedComponent|SAS Presentation Theme|Themes|\n");
    initializer.init();
    assertTrue(initializer.isFinished());

    // no port: the protocol's default port is tried; the interrupt cuts short the pause after a
    // refused connection
    ThemesRegistryInfo info = new ThemesRegistryInfo();
    info.setCommunicationProtocol("http");
    info.setHostName("127.0.0.1");
    info.setPort("");
    Thread.currentThread().interrupt();
    try {
      // run is called on this thread, not started as a thread, so the interrupt flag set above
      // applies to it.
      new ThemesDescriptorFetcher(initializer, info, 1, 0).run();
    } finally {
      // Clears the interrupt flag whether or not run throws, so it does not leak into later tests
      // on this thread.
      Thread.interrupted();
    }
  }
}
