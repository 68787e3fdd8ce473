/*
 * Unchecked exception that checkIds throws when a sort-key table is null or empty.
 */
package ch.sydelin.tvplus.exceptions;

public class ComparatorErrorExeption extends RuntimeException {

}
