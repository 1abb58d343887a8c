/*
 * Stand-in for the platform's component container. The container is not rebuilt: each servlet
 * context gets one picocontainer, kept as a context attribute, holding the ServletContext, a
 * log4j Logger and the component classes that the context's init parameter "components" names
 * (class names separated by commas or white space), made by constructor injection on first use.
 */
package com.ralnoro.midtier.components.container.util.impl;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.picocontainer.MutablePicoContainer;
import org.picocontainer.PicoBuilder;
import org.picocontainer.PicoCompositionException;

public final class ComponentsUtil {

  public static final String COMPONENTS = "components";
  private static final String CONTAINER = ComponentsUtil.class.getName();

  private ComponentsUtil() {
  }

  public static Object locateComponent(Class type, ServletContext context) {
    return container(context).getComponent(type);
  }

  public static Object locateComponent(Class type, HttpServletRequest request) {
    return locateComponent(type, request.getServletContext());
  }

  private static MutablePicoContainer container(ServletContext context) {
    synchronized (context) {
      MutablePicoContainer pico = (MutablePicoContainer) context.getAttribute(CONTAINER);
      if (pico == null) {
        pico = new PicoBuilder().withCaching().build();
        pico.addComponent(ServletContext.class, context);
        pico.addComponent(Logger.class, LogManager.getLogger("com.ralnoro.webapp"));
        String names = context.getInitParameter(COMPONENTS);
        for (String name : names == null ? new String[0] : names.trim().split("[,\\s]+")) {
          if (name.isEmpty()) continue;
          try {
            pico.addComponent(Class.forName(name, true, Thread.currentThread().getContextClassLoader()));
          } catch (ClassNotFoundException e) {
            throw new PicoCompositionException("No component class " + name, e);
          }
        }
        context.setAttribute(CONTAINER, pico);
      }
      return pico;
    }
  }
}
