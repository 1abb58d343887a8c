/*
 * Stand-in for the platform's attribute filter. This stand-in knows the Name attribute and the
 * exact match (operator 0) alone; any other passes nothing.
 */
package com.ralnoro.services.information;

public class Filter implements FilterInterface {

  private final String _attribute;
  private final int _operator;
  private final String _value;
  private String _type;

  public Filter(String attribute, int operator, String value) {
    _attribute = attribute;
    _operator = operator;
    _value = value;
  }

  /** Restricts the search to objects of this type. */
  public void setType(String type) {
    _type = type;
  }

  public boolean matches(String type, String name) {
    return (_type == null || _type.equals(type)) && "Name".equals(_attribute) && _operator == 0
        && _value.equals(name);
  }
}
