/*
 * Sends an Activity's managed-dialog calls past ShadowActivity's versions to the Activity's own
 * methods, so dialogs are created, prepared, hidden and restored by framework code.
 */
package com.mivorio.dev769632.app969551;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric keeps managed dialogs in a map of its own: removeDialog leaves the dialog showing,
 * onPrepareDialog runs only when a dialog is made and nothing is saved across a recreate. This
 * hands the calls back to the Activity's own code, as on a device. Registered for every test in
 * robolectric.properties, so that all activities of a sandbox carry the same shadow.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {
	/**
	 * Robolectric injects the Activity instance this shadow is attached to.
	 */
	@RealObject
	private Activity real;

	@Implementation
	@Override
	protected void showDialog(int id) {
		// The reflector calls the real Activity method; calling real.showDialog instead would be
		// intercepted and land back in this shadow.
		reflector(ManagedDialogs.class, real).showDialog(id);
	}

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		return reflector(ManagedDialogs.class, real).showDialog(id, args);
	}

	@Implementation
	@Override
	protected void dismissDialog(int id) {
		reflector(ManagedDialogs.class, real).dismissDialog(id);
	}

	@Implementation
	@Override
	protected void removeDialog(int id) {
		reflector(ManagedDialogs.class, real).removeDialog(id);
	}

	/**
	 * ForType binds these signatures to Activity's methods of the same name and parameters, and
	 * Direct runs the unshadowed body of each.
	 */
	@ForType(Activity.class)
	interface ManagedDialogs {
		@Direct
		void showDialog(int id);

		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}
}
