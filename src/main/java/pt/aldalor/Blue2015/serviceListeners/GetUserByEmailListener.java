package pt.aldalor.Blue2015.serviceListeners;

import org.json.JSONObject;

// When the Server Communications Service (SCS) has the answer, or knows the reason for not getting one, it may invoke a method on one of the following interfaces, previously registered with the SCS.

/**
 * This interface should be implemented by a class in order to get at some point in the future a result returned by a service in client-server communication. When doing a call to a service method, the object calling the function (and waiting for the returned response) registers this listener so that a previously specified method on the object is called when the server provides an answer (or gives an indication that no answer will be gotten).
 */

public interface GetUserByEmailListener {

	/**
	 * Method to be called by the Server Communications Service (SCS) to inform the listener (the class that implements this interface) of what it requested.<br>
	 * @param response the response from the server: <code>null</code> whenever an error occurs.
	 */
	public void getUserByEmail(JSONObject response);
}
