/*
 * The failure of a transfer, handed to TransferListener.transferFailed. The two-string form joins a
 * message and its detail, such as the path or the server's answer, as "message: detail".
 */
package zalderex.transfer.client.core;

public class ClientException extends Exception {

	public ClientException(String message) {
		super(message);
	}

	public ClientException(Throwable cause) {
		super(cause);
	}

	public ClientException(String message, String detail) {
		super(message + ": " + detail);
	}
}
