/*
 * Stand-in for svg-android's com.larvalabs.svgandroid.SVGParseException (the library is served by
 * no registry). Written from its callers: unchecked, thrown when an SVG cannot be read.
 */
package com.larvalabs.svgandroid;

public class SVGParseException extends RuntimeException {
    public SVGParseException(String message) {
        super(message);
    }

    public SVGParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
