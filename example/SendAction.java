/*
 * Builds a maynstall action request from the command line, executes it, and prints the reply data,
 * next page, message and shared session. If the call throws one of the three caught failure kinds,
 * it prints a one-line description of that failure instead.
 */
import org.eclipse.core.runtime.IStatus;
import org.eclipse.maynstall.client.core.HttpErrorResponse;
import org.eclipse.maynstall.client.core.MaynstallActionException;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.client.core.MaynstallActionResponse;
import org.eclipse.maynstall.client.core.MaynstallActionServices;
import org.eclipse.maynstall.client.core.RemoteCoreException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Sends the action named by the first argument, each further argument as an item of the request
 * data, and prints the reply. The server comes from the system properties or the properties file.
 */
public class SendAction {

	public static void main(String[] args) throws Exception {
		MaynstallActionRequest request = new MaynstallActionRequest();
		// With no arguments, args[0] throws ArrayIndexOutOfBoundsException before anything is
		// sent.
		request.setAction(args[0]);
		for (int i = 1; i < args.length; i++) {
			Element item = request.getDocument().createElement("item");
			item.setTextContent(args[i]);
			request.getRequestData().appendChild(item);
		}
		// The entry goes on this request only; the session tests expect request entries to end up
		// in the shared session map printed below.
		request.addToSession("client", "SendAction");

		try {
			MaynstallActionResponse response = request.execute();
			// Walks every child node, not only elements, so whitespace text between elements also
			// prints, named #text.
			for (Node data = response.getResponseData().getFirstChild(); data != null; data = data.getNextSibling())
				System.out.println("data: " + data.getNodeName() + " = " + data.getTextContent());
			System.out.println("next page: " + response.getNextPage());
			// A reply without a message prints an empty string rather than failing on null.
			System.out.println("message: " + (response.getMessage() == null ? "" : response.getMessage().getTextContent()));
			System.out.println("session: " + MaynstallActionServices.getInstance().getSession());
		} catch (MaynstallActionException e) {
			System.out.println("server exception " + e.getServerSideExceptionClassName() + ": " + e.getMessage());
		} catch (RemoteCoreException e) {
			IStatus status = e.getStatus();
			System.out.println("server status " + status.getSeverity() + " [" + status.getCode() + "]: " + status.getMessage());
		} catch (HttpErrorResponse e) {
			System.out.println("HTTP error " + e.getMessage());
		}
	}
}
