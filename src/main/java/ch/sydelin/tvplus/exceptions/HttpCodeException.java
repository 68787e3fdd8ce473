/*
 * Unchecked exception with no fields or constructors of its own.
 */
package ch.sydelin.tvplus.exceptions;

public class HttpCodeException extends RuntimeException {

}
