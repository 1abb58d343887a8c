/* Stand-in for the platform's exception for preferences that cannot be stored. */
package com.ralnoro.preferences;

public class ConfigurationPropertiesException extends Exception {
}
