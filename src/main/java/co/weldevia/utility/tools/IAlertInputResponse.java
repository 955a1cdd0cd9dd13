/*
 * Callback for a text-input dialog's Ok (with text) and Cancel.
 */
package co.weldevia.utility.tools;

public interface IAlertInputResponse {
	public void ok(String text);

	public void cancel();
}
