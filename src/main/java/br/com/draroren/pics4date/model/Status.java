/*
 * Integer codes for the outcome of an operation: success, no content, or a server, parsing or
 * connection error.
 */
package br.com.draroren.pics4date.model;

public interface Status {
    int SUCCESS = 0;
    int SERVER_ERROR = 1;
    int PARSING_ERROR = 2;
    int NO_CONTENT = 3;
    int CONNECTION_ERROR = 4;
}
