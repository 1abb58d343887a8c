/* Stand-in for the platform's exception for metadata that cannot be read. */
package com.ralnoro.metadata.remote;

public class MdException extends Exception {
}
