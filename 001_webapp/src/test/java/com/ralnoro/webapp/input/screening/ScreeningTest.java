/*
 * Checks that InputScreener drops markup characters, keeps the ones listed as skipped and maps
 * null to null. It also checks that ScreenUtils wraps each Screenable element of a list in a proxy
 * that screens String results, and leaves the other elements as they are.
 */
package com.ralnoro.webapp.input.screening;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ScreeningTest {

  public interface Named {
    String getName();
  }

  static class Item implements Named, Screenable {
    public String getName() {
      return "<script>alert(\"x\")</script>";
    }
  }

  static class SubItem extends Item {
  }

  @Test
  void screenStripsMarkupCharacters() {
    assertEquals("scriptalertx/script", InputScreener.screen("<script>alert(\"x\")</script>"));
    assertNull(InputScreener.screen(null));
  }

  @Test
  void skippedCharactersStay() {
    // With < and > skipped only the parentheses go, so <b>(x)</b> becomes <b>x</b>. An empty skip
    // array behaves like the one-argument screen.
    assertEquals("<b>x</b>", InputScreener.screen("<b>(x)</b>", new String[] { "<", ">" }));
    assertEquals("f(x) b", InputScreener.screen("f(x) <b>", new String[] { "(", ")" }));
    assertEquals("bx/b", InputScreener.screen("<b>(x)</b>", new String[0]));
  }

  @Test
  void proxiesScreenEachScreenableItemOfAList() {
    Object plain = new Object();
    // SubItem covers a class that inherits Screenable rather than declaring it, and each proxy is
    // used through the Named interface.
    List proxies = (List) ScreenUtils.createScreeningProxy(Arrays.asList(new Item(), plain, null, new SubItem()));
    assertEquals("scriptalertx/script", ((Named) proxies.get(0)).getName());
    assertSame(plain, proxies.get(1));
    assertNull(proxies.get(2));
    assertEquals("scriptalertx/script", ((Named) proxies.get(3)).getName());
    // A lone object that is not Screenable yields null rather than itself.
    assertNull(ScreenUtils.createScreeningProxy(plain));
  }
}
