/*
 * Forwards each call on the proxy to the wrapped target by reflection. A String result comes back
 * screened by InputScreener, and any other result, null included, comes back as it is.
 */
package com.ralnoro.webapp.input.screening;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Invokes the target's methods and passes their String results through
 * InputScreener.screen.
 */
public class ScreeningProxy implements InvocationHandler {

  private Object _target;

  public ScreeningProxy(Object target) {
    _target = target;
  }

  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    Object retval = null;
    try {
      retval = method.invoke(_target, args);
    } catch (InvocationTargetException e) {
      // Rethrowing the cause hands callers the target's own exception rather than the reflective
      // wrapper, so their catch blocks still match.
      throw e.getCause();
    }
    if (retval instanceof String) retval = InputScreener.screen((String) retval);
    return retval;
  }
}
