/*
 * Unchecked exception that carries an Eclipse IStatus and uses the status message as its own. When
 * the status holds a nested exception, its stack trace printing appends the status code and that
 * exception's trace.
 */
package org.eclipse.maynstall.client.core;

import java.io.PrintStream;
import java.io.PrintWriter;

import org.eclipse.core.runtime.IStatus;

public class RemoteCoreException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	private IStatus status;
	
	public RemoteCoreException(IStatus status) {
		super(status.getMessage());
		this.status = status;
	}
	
	public final IStatus getStatus() {
		return status;
	}
	
	public void printStackTrace()
	{
		// Routes to the PrintStream overload so the nested status exception is printed as well.
		printStackTrace (System.err);
	}

	public void printStackTrace (PrintStream out)
	{
		// Locking the stream keeps this trace and the appended nested trace together when other
		// threads print to the same stream.
		synchronized (out)
		{
			super.printStackTrace(out);
			if (status.getException() != null) {
				out.print(getClass().getName() + "[" + status.getCode() + "]: ");
				status.getException().printStackTrace(out);
			}
		}
	}

	public void printStackTrace (PrintWriter out)
	{
		synchronized (out)
		{
			super.printStackTrace(out);
			if (status.getException() != null) {
				out.print(getClass().getName() + "[" + status.getCode() + "]: ");
				status.getException().printStackTrace(out);
			}
		}
	}
}
