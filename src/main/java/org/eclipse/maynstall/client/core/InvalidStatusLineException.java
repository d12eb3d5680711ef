/*
 * An IOException for an invalid status line; constructors that take a cause attach it with
 * initCause after a cause-less super call.
 */
package org.eclipse.maynstall.client.core;

import java.io.IOException;

public class InvalidStatusLineException extends IOException {

  public InvalidStatusLineException() {
    super();
  }

  public InvalidStatusLineException(final String message) {
    super(message);
  }
  
  public InvalidStatusLineException(Throwable cause) {
	  super();
	  this.initCause(cause);
  }
  
  public InvalidStatusLineException(String message, Throwable cause) {
	  super(message);
	  this.initCause(cause);
  }

}
