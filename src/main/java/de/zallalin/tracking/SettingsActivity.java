/*
 * Shows the app's settings screen and connects it to the tracking service through the IController
 * binder interface. The activity only hosts a preference fragment. The fragment binds to the
 * service when it is created and keeps the logger switch in step with the service's status: a
 * listener posts messages to a handler, which updates the switch. It starts or stops the service
 * when the service switch changes. It also copies a fixed set of string preferences into a
 * multi-process preferences file named after the app, once at creation and again on each later
 * change. The binding is dropped before each rebind and when the fragment is destroyed.
 */
package de.zallalin.tracking;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.widget.Toast;

import de.zallalin.tracking.widgets.ListPreference;

public class SettingsActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replacing android.R.id.content lets the fragment fill the whole window without a layout
		// of its own.
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new SettingsFragment()).commit();
	}

	public static class SettingsFragment extends PreferenceFragment {
		SwitchPreference serviceSwitchPref;
		SwitchPreference statusSwitchPref;
		SwitchPreference obServerSwitchPref;
		ListPreference mapTypePreference;
		ListPreference osMapTypePreference;
		ListPreference googleMapTypePreference;
		SharedPreferences mpSharedPreferences;
		Preference showIgcFiles;
		IController iController;
		/**
		 * Set on the first lookup that finds the service; isServiceRunning does not search again
		 * once it is set.
		 */
		RunningServiceInfo serviceInfo = null;
		
		private ServiceConnection iControllerConnection;
		IStatusListener iStatusListener;

		/**
		 * Returns false when no running service has Controller's class name, otherwise the started
		 * flag of the matching entry.
		 */
		private boolean isServiceRunning() {
			if (serviceInfo == null) {
				ActivityManager manager = (ActivityManager) getActivity()
						.getSystemService(Context.ACTIVITY_SERVICE);
				for (RunningServiceInfo service : manager
						.getRunningServices(Integer.MAX_VALUE)) {
					if (service.service.getClassName().equals(
							Controller.class.getName())) {
						serviceInfo = service;
						break;
					}
				}
			}
			return serviceInfo == null ? false : serviceInfo.started;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);
			mapTypePreference = (ListPreference) findPreference("map_type");
			osMapTypePreference = (ListPreference) findPreference("os_map_type");
			googleMapTypePreference = (ListPreference) findPreference("google_map_type");
			serviceSwitchPref = (SwitchPreference) findPreference("tracking_service");
			obServerSwitchPref = (SwitchPreference) findPreference("tracking_observer");
			statusSwitchPref = (SwitchPreference) findPreference("tracking_starter");
			
			showIgcFiles = findPreference("show_igc_files");
			showIgcFiles.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intentFiles = new Intent(getActivity(), FileManager.class);
					startActivity(intentFiles);
					return true;
				}
			});

			mapTypePreference
					.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

						@Override
						public boolean onPreferenceChange(Preference preference,
								Object newValue) {
							// Only the sub-list whose key equals the chosen value stays enabled;
							// for example, a new value of "google_map_type" enables
							// googleMapTypePreference and disables osMapTypePreference.
							if (newValue instanceof String) {
								final String newValueStr = (String) newValue;

								osMapTypePreference
										.setEnabled(osMapTypePreference
												.getKey().compareTo(
														newValueStr) == 0);
								googleMapTypePreference
										.setEnabled(googleMapTypePreference
												.getKey().compareTo(
														newValueStr) == 0);
							}
							return true;
						}
					});
			// The change listener fires only on later edits, so the same rule is applied here to
			// the stored value.
			osMapTypePreference
					.setEnabled(osMapTypePreference.getKey().compareTo(
							mapTypePreference.getValue()) == 0);
			googleMapTypePreference
					.setEnabled(googleMapTypePreference.getKey().compareTo(
							mapTypePreference.getValue()) == 0);

			statusSwitchPref
					.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

						@Override
						public boolean onPreferenceChange(Preference preference,
								Object newValue) {
							try {
								// With no bound controller the switch still flips but nothing
								// reaches the service; returning true keeps the new state either
								// way.
								if (newValue instanceof Boolean) {
									if (((Boolean) newValue).booleanValue()) {
										if (iController != null)
											iController.startLogger();
									} else if (iController != null)
										iController.stopLogger();
								}
							} catch (RemoteException ex) {
								Toast.makeText(
										getActivity()
												.getBaseContext(),
										"Error :" + ex.getMessage() + "\n"
												+ ex.getClass().getName(),
										Toast.LENGTH_SHORT).show();
							}
							return true;
						}
					});
			
			// The observer switch is always disabled on this screen.
			obServerSwitchPref.setEnabled(false);

			serviceSwitchPref
					.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

						@Override
						public boolean onPreferenceChange(Preference preference,
								Object newValue) {
							if (newValue instanceof Boolean) {
								// Turning the switch on starts the service and then binds to it.
								// Turning it off unbinds first and then stops the service, using
								// an intent built from the interface name.
								if (((Boolean) newValue).booleanValue()) {
									doBindService(true);
								} else {
									doUnBindService();
									Context app = getActivity();
									app.stopService(new Intent(IController.class.getName()));
								}
							}
							return true;
						}
					});
			// Binds without starting, so a service that is already running gets attached and the
			// switches show its state.
			doBindService(false);

			// Mirror these preferences into the multi-process preferences shared with the service
			String[] preferences = { "map_type", "google_map_type",
					"os_map_type", "default_folder", "pilot", "pilot2",
					"glider_type", "glider_id", "gps_call_frequency" };
			mpSharedPreferences = getActivity().getSharedPreferences(getString(R.string.app_name), Context.MODE_MULTI_PROCESS);
			for (int i = 0; i < preferences.length; i++) {
				// The fallback for a missing stored value is the current text for edit-text
				// preferences, and "" for any other type.
				String value = "";
				Preference p = findPreference(preferences[i]);
				if (p instanceof EditTextPreference) {
					value = ((EditTextPreference) p).getText();
				}
				// Each later string change is written under the same key into the multi-process
				// file; values that are not strings are not copied.
				p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						if (newValue instanceof String) {
							SharedPreferences.Editor editor = mpSharedPreferences
									.edit();
							editor.putString(preference.getKey(),
									(String) newValue);
							editor.commit();
						}
						return true;
					}
				});
				SharedPreferences sharedPreferences = getPreferenceManager()
						.getSharedPreferences();
				String strPreferences = sharedPreferences.getString(
						preferences[i], value);
				// An empty value is not written, so the multi-process file keeps whatever it held
				// for that key.
				if (!"".equals(strPreferences)) {
					SharedPreferences.Editor editor = mpSharedPreferences
							.edit();
					editor.putString(p.getKey(), strPreferences);
					editor.commit();
				}
			}
		}

		@Override
		public void onDestroy() {
			doUnBindService();
			super.onDestroy();
		}

		/**
		 * The status listener is removed before unbinding. A RemoteException is ignored. Clearing
		 * the connection makes repeated calls do nothing.
		 */
		void doUnBindService() {
			if (iControllerConnection != null) {
				try {
					if (iController != null)
						iController.removeListener(iStatusListener);
				} catch (RemoteException ex) {
					// The service is gone, and its listeners with it.
				}
				getActivity().unbindService(iControllerConnection);
				iControllerConnection = null;
			}
		}

		/**
		 * The handler uses the looper of the thread that builds the fragment. Status callbacks
		 * arrive on a binder thread, so they are passed here before they touch the switch.
		 */
		Messenger mMessenger = new Messenger(new Handler(){
			@Override
			public void handleMessage(Message msg) {
				
				switch(msg.what){
				// What 1 carries the status in arg1, where any non-zero value means checked.
				case 1:
					statusSwitchPref.setChecked(msg.arg1 != 0);
					break;
				}
				super.handleMessage(msg);
			}
		});
		
		void doBindService(boolean start) {
			// Dropping any existing binding first ensures that only one connection and one
			// registered listener exist at a time.
			doUnBindService();
			iControllerConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name,
						IBinder service) {
					iController = IController.Stub.asInterface(service);
					iStatusListener = new IStatusListener.Stub(){
						@Override
						public void onStatusChanged(boolean status)
								throws RemoteException {
							// The boolean status is encoded as arg1 = 1 or 0 for the handler.
							mMessenger.send(Message.obtain(null, 1, status ? 1 : 0, 0));
						}};
					try{
						// The switch is set from the current status before the listener is
						// registered, and later changes arrive through the listener.
						statusSwitchPref.setChecked(iController.getStatus());
						iController.addListener(iStatusListener);
					}catch (RemoteException ex) {
						Toast.makeText(
								getActivity().getBaseContext(),
								"Error :" + ex.getMessage() + "\n"
										+ ex.getClass().getName(),
								Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
					try{
						iController.removeListener(iStatusListener);
					}catch (RemoteException ex) {
						Toast.makeText(
								getActivity().getBaseContext(),
								"Error :" + ex.getMessage() + "\n"
										+ ex.getClass().getName(),
								Toast.LENGTH_SHORT).show();
					}
					// Clearing these makes the logger switch send nothing until the service
					// connects again.
					iStatusListener = null;
					iController = null;
				}
			};
			Context app = getActivity();
			if (start) {
				ComponentName componentName = app.startService(new Intent(IController.class.getName()));
				// startService returns null when no service matches the intent; then the service
				// switch is disabled and no bind is attempted.
				if (componentName == null) {
					Toast.makeText(
							getActivity().getBaseContext(),
							"Error :" + IController.class.getName()
									+ " not found!",
							Toast.LENGTH_SHORT).show();
					serviceSwitchPref.setEnabled(false);
				} else {
					app.bindService(new Intent(IController.class.getName()),
							iControllerConnection, Context.BIND_ABOVE_CLIENT);
					serviceSwitchPref.setChecked(isServiceRunning());
				}
			} else {
				app.bindService(new Intent(IController.class.getName()),
						iControllerConnection, Context.BIND_ABOVE_CLIENT);
				serviceSwitchPref.setChecked(isServiceRunning());
			}
		}
	}
}
