package com.ralnoro.webapp.input.screening;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A simple factory class to create proxies which wrap Screenable objects.The
 * most straightforward way to create a screening proxy is to call the static
 * Proxy.newProxyInstance() method. An alternate method - createScreeningProxy()
 * is present to automatically do this for you.
 * <p>
 * Using proxies allows developers to continue to work in a natural fashion
 * utilizing their own objects.
 * <p>
 * Proxies may be created individually or for every element of a List. For
 * example,<br>
 * <code>
 * List proxyList = (List) ScreenUtils.createScreeningProxy(
 *     myListOfScreenableObjs);
 * </code> Using the method above will ensure that any screenable objects found
 * in <code>myListOfScreenableObjs</code> will be wrapped with a proxy in the
 * returned list.
 * <p>
 * Note, that if you want to take the the first approach for individual
 * screenable objects, copying and paste this snippet should get you going.<br>
 * 
 * <code>
 * Object proxyObj = null;
 * Class klass = myScreenableObj.getClass();
 * ClassLoader cl = klass.getClassLoader();
 * Class[] interfaces = klass.getInterfaces();
 * proxyObj = Proxy.newProxyInstance(cl, interfaces, 
 *     new ScreeningProxy(myScreenableObj));
 * ((com.ralnoro.webapp.input.screening.Screenable)proxyObj).doSomethingUseful();
 * </code>
 */
public class ScreenUtils {

  /**
   * Returns true if target is an implementation of Screenable interface.
   * Returns false if target is not an implementation of Screenable or if
   * target is null.
   * 
   * @param target The Object to test
   * @return true if target is an implementation of Screenable interface
   */
  public static boolean isScreenable(Object target) {
    boolean retval = false;

    if (target != null) retval = isScreenable(target.getClass());

    return retval;
  }

  /**
   * Returns true if klass implements the Screenable interface.
   * 
   * @param klass The Class to test
   * @return true if klass is an implementation of Screenable interface, false
   *         otherwise.
   */
  public static boolean isScreenable(Class klass) {
    boolean retval = false;

    retval = Screenable.class.isAssignableFrom(klass);

    return retval;
  }

  /**
   * Automatically generates a proxy for the target object, provided that the
   * target object is an instance of the Screenable interface. If not, null is
   * returned.
   * 
   * @param target The object to proxy.
   * @return The proxy object.
   */
  public static Object createScreeningProxy(Object target) {
    ClassLoader cl = target.getClass().getClassLoader();
    // The interfaces that the class inherits from its superclasses count too.
    Set all = new LinkedHashSet();
    for (Class klass = target.getClass(); klass != null; klass = klass.getSuperclass())
      all.addAll(Arrays.asList(klass.getInterfaces()));
    Class[] interfaces = (Class[]) all.toArray(new Class[all.size()]);
    return createScreeningProxy(cl, interfaces, target);
  }

  /**
   * Automatically generates proxy objects for every item in the list,
   * provided that the individual items are implementations of Screenable.
   * The returned list will contain the proxy objects. Elements that do not
   * implement the Screenable interface will be returned without modification.
   * Null items are OK. Returns null, if list is null.
   * 
   * @param list the objects to proxy
   * @return a new list with the proxied objects
   */
  public static Object createScreeningProxy(List list) {
    List retval = null;

    if (list != null) {
      retval = new ArrayList();

      for (Iterator iter = list.iterator(); iter.hasNext();) {
        Object item = iter.next();

        if (isScreenable(item))
          retval.add(createScreeningProxy(item));
        else
          retval.add(item);
      }
    }

    return retval;
  }

  /**
   * Creates a screening proxy for the target using the given class loader and
   * interfaces. Returns null if there are no interfaces or the target is not
   * screenable.
   * 
   * @param classLoader the class loader for the proxy
   * @param interfaces the interfaces the proxy implements
   * @param target the object to proxy
   * @return the proxy object, or null
   */
  public static Object createScreeningProxy(ClassLoader classLoader,
      Class[] interfaces, Object target) {
    Object proxy = null;

    if (interfaces != null && interfaces.length > 0 && isScreenable(target)) {
      proxy = Proxy.newProxyInstance(classLoader, interfaces,
          new ScreeningProxy(target));
    }

    return proxy;
  }

  /**
   * Private constructor to prevent instantiation.
   */
  private ScreenUtils() {
  }

}
