/*
 * Outcomes a request can report: OK or one of several kinds of failure.
 */
package ch.sydelin.tvplus.model;

public enum RespStatus {
    OK, FAILED, NO_CONNECTION, USER_NOT_FOUND, GENERAL_ERROR, TAKEN, ERROR;
}
