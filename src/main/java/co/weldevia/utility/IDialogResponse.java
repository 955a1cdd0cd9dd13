/*
 * Callback pair that a dialog uses to report a yes or no answer.
 */
package co.weldevia.utility;

public interface IDialogResponse {
	public void positiveResponse();

	public void negativeResponse();
}
