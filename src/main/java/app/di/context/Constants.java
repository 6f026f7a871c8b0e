/*
 * Defines initial, an interface constant set from initialValue, which returns 0.
 */
package app.di.context;

public interface Constants {
	int initial = initialValue();

	static int initialValue() {
		return 0;
	}
}
