/* Stand-in for the platform's search filter. */
package com.ralnoro.services.information;

public interface FilterInterface {

  /** True when an object of this type and name passes the filter. */
  boolean matches(String type, String name);
}
