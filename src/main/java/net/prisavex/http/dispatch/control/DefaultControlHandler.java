/*
 * Declares an empty public class with no fields or methods.
 */
package net.prisavex.http.dispatch.control;

public class DefaultControlHandler {
}
