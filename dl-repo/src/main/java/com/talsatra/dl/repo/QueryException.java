/*
 * Unchecked exception for a failed query that keeps the QueryRequest involved, readable through
 * getRequest; the request is not checked and may be null.
 */
package com.talsatra.dl.repo;

public class QueryException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  private final QueryRequest<?, ?> request;

  public QueryException(final QueryRequest<?, ?> request, final String message) {
    this(request, message, null);
  }

  public QueryException(final QueryRequest<?, ?> request, final String message, final Throwable cause) {
    super(message, cause);
    this.request = request;
  }

  public QueryRequest<?, ?> getRequest() {
    return request;
  }

}
