/*
 * Called once when location service starts after the settings prompt.
 */
package co.weldevia.utility.tools;

public interface LocationTurnedOnListener {
	public void onLocationServiceStarted();
}
