/*
 * Runs the main timer screen. The user picks hours, minutes and seconds, an announcement type, an
 * interval and a tone, and each choice is stored through Settings; the main button then starts or
 * stops a TimerService. Starting and stopping write the run state to TimerManager, start or stop
 * the service, and bind to it over AIDL. While bound, the service's timerChanged callbacks are
 * moved to the main thread by a Handler, which refreshes the time buttons from Settings. onResume
 * and onPause pair up binding, a receiver for the service's stop broadcast, and keeping the screen
 * on; onCreate also starts a text-to-speech data check and builds a license checker whose
 * callbacks can replace the screen with a dialog that ends the activity.
 */
package com.garberia.speakingtimer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;
import com.garberia.speakinglibrary.CommonUtil;
import com.garberia.speakinglibrary.ScreenManager;

public class MainActivity extends SherlockActivity implements OnTimerExpiredListener
{
	/**
	 * Releases the license checker once the activity is destroyed; mChecker is always created in
	 * onCreate, so it is non-null here.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		mChecker.onDestroy();
	}

	/**
	 * A new receiver is created in each onResume and unregistered in onPause, so it is registered
	 * only while the activity is in the foreground.
	 */
	private BroadcastReceiver timerStoppedReceiver;

	/**
	 * Request codes that onActivityResult uses to tell the text-to-speech data check apart from
	 * the ringtone picker.
	 */
	private static int MY_DATA_CHECK_CODE = 0;
	private static int RINGTONE_CHECK_CODE = 1;

	private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

	private LicenseCheckerCallback mLicenseCheckerCallback;
	private LicenseChecker mChecker;
	private Handler mLicenseHandler;

	/**
	 * Posts the toast through mLicenseHandler, which onCreate builds on the main thread, so the
	 * message can be shown whatever thread the license callback runs on.
	 */
	private void displayLicenseResult(final String result)
	{
		mLicenseHandler.post(new Runnable()
		{
			public void run()
			{
				CommonUtil.showShortToast(MainActivity.this, result);
			}
		});
	}

	/**
	 * Receives the result of checkLicense. allow leaves the screen as it is, dontAllow blocks use
	 * with the license dialog, and applicationError only shows a toast. Each returns early once
	 * the activity is finishing.
	 */
	private class MyLicenseCheckerCallback implements LicenseCheckerCallback
	{

		public void allow()
		{
			if (isFinishing())
			{
				// Don't update UI if Activity is finishing.
				return;
			}
			// Should allow user access.
		}

		public void dontAllow()
		{
			if (isFinishing())
			{
				// Don't update UI if Activity is finishing.
				return;
			}

			// Not licensed: replace any TTS dialog with the dialog that offers the Market or quitting.
			try
			{
				// dismissDialog throws IllegalArgumentException when no dialog with this id was
				// shown, so the empty catch covers the case where the TTS dialog never appeared.
				dismissDialog(DIALOG_TTS_DATA_NOT_INSTALLED);
			}
			catch (IllegalArgumentException e)
			{
			}
			showDialog(DIALOG_LICENSE_ID);
		}

		public void applicationError(ApplicationErrorCode errorCode)
		{
			if (isFinishing())
			{
				// Don't update UI if Activity is finishing.
				return;
			}

			// The error code is formatted into the application_error string through its toString
			// form.
			String result = String.format(getString(R.string.application_error), errorCode);
			displayLicenseResult(result);
		}

	}

	/**
	 * Ids for the managed dialogs built in onCreateDialog; each must be distinct because Activity
	 * caches one dialog per id.
	 */
	private static final int HOUR_DIALOG_ID = 0;
	private static final int MINUTE_DIALOG_ID = 1;
	private static final int SECOND_DIALOG_ID = 2;
	private static final int DIALOG_TTS_DATA_NOT_INSTALLED = 3;
	private static final int DIALOG_LICENSE_ID = 4;

	/**
	 * The only message what value that mCallbackHandler handles itself.
	 */
	private static final int TIMER_CHANGED_MSG = 1;

	private Button mHoursButton;
	private Button mMinutesButton;
	private Button mSecondsButton;
	private Button mPositiveButton;
	private Button mNegativeButton;
	private Spinner mTypeSpinner;
	private Spinner mIntervalSpinner;
	private Button mToneButton;

	/**
	 * Keeps the screen on during a run when the user has enabled it; startKeepScreenOn turns it
	 * on, and stop and onPause turn it off.
	 */
	private ScreenManager mScreenManager = new ScreenManager(this);

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		getSupportActionBar().setHomeButtonEnabled(false);

		mHoursButton = (Button) findViewById(R.id.hour_button);
		mHoursButton.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				showDialog(HOUR_DIALOG_ID);
			}
		});

		mMinutesButton = (Button) findViewById(R.id.minute_button);
		mMinutesButton.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				showDialog(MINUTE_DIALOG_ID);
			}
		});

		mSecondsButton = (Button) findViewById(R.id.second_button);
		mSecondsButton.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				showDialog(SECOND_DIALOG_ID);
			}
		});

		mPositiveButton = (Button) findViewById(R.id.positive_button);
		mPositiveButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Toggles by the stored state: a stopped timer starts, a started one stops, and
				// any other state does nothing. The buttons are then redrawn to match the new
				// state.
				int state = TimerManager.getState(MainActivity.this);
				switch (state)
				{
					case TimerManager.STATE_STOPPED:
						start();
						break;
					case TimerManager.STATE_STARTED:
						stop();
						break;
					default:
						break;
				}
				updateTimerButtonsState();
			}
		});

		mNegativeButton = (Button) findViewById(R.id.negative_button);
		mNegativeButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// reset stops the timer first, so it works from either state.
				reset();
			}
		});

		mTypeSpinner = (Spinner) findViewById(R.id.type_spinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.type_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mTypeSpinner.setAdapter(adapter);
		mTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// The position itself is stored as the type, so the order of type_array defines
				// the stored values.
				Settings.setType(MainActivity.this, position);
			}

			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		mIntervalSpinner = (Spinner) findViewById(R.id.interval_spinner);
		adapter = ArrayAdapter.createFromResource(this, R.array.interval_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mIntervalSpinner.setAdapter(adapter);
		mIntervalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// The spinner shows labels from interval_array but stores the value at the same
				// position of interval_values_array, so both arrays must have the same length and
				// order.
				int interval = getResources().getIntArray(R.array.interval_values_array)[position];
				Settings.setInterval(MainActivity.this, interval);
			}

			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		mToneButton = (Button) findViewById(R.id.tone_button);
		mToneButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				launchRingtonePicker();
			}
		});

		final String deviceId = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

		mLicenseHandler = new Handler();
		mLicenseCheckerCallback = new MyLicenseCheckerCallback();
		mChecker = new LicenseChecker(this, new ServerManagedPolicy(this, new AESObfuscator(SALT, getPackageName(), deviceId)), BASE64_PUBLIC_KEY);

		// The license check runs only when USE_LICENSE_CHECK is true. The checker is still built
		// either way, because onDestroy calls mChecker.onDestroy unconditionally.
		if (USE_LICENSE_CHECK)
		{
			checkLicense();
		}

		// Starts the TTS data check; its answer comes back in onActivityResult under
		// MY_DATA_CHECK_CODE.
		checkForTTS();

		CommonUtil.getDefaultAlarmTone(this);

		Settings.initTone(this);
	}

	private boolean USE_LICENSE_CHECK = false;

	private void checkLicense()
	{
		mChecker.checkAccess(mLicenseCheckerCallback);
	}

	/**
	 * mService is set once onServiceConnected receives the binder and cleared on disconnect.
	 * mIsBound records that bindService was called, so it can be true before mService is set.
	 */
	ITimerService mService = null;
	private boolean mIsBound;

	private void startKeepScreenOn()
	{
		// Reads the stored state, so start must write STATE_STARTED before calling this. In
		// onResume it keeps the screen on again for a timer that is still running.
		boolean isStarted = TimerManager.getState(this) == TimerManager.STATE_STARTED;

		if (isStarted)
			if (Settings.getKeepScreenOn(this))
				mScreenManager.startKeepScreenOn();
	}

	private void stop()
	{
		// The state is written first. Then the callback is unregistered and the binding dropped
		// before stopService, so the service is no longer bound when it is asked to stop.
		TimerManager.setState(this, TimerManager.STATE_STOPPED);
		unbindToService();
		stopTimerService();
		mScreenManager.stopKeepScreenOn();
	}

	private void reset()
	{
		// stop runs first, so the service is no longer counting down while the current time is
		// overwritten with the reset values.
		stop();
		int hours = Settings.getResetHours(this);
		int minutes = Settings.getResetMinutes(this);
		int seconds = Settings.getResetSeconds(this);
		
		Settings.setHours(this, hours);
		Settings.setMinutes(this, minutes);
		Settings.setSeconds(this, seconds);

		updateTimerButtonsValues(hours, minutes, seconds);
		updateTimerButtonsState();
	}

	private void start()
	{
		// The service is started before binding so it keeps running after onPause unbinds; binding
		// only adds the timerChanged callback. The state is written first because
		// startKeepScreenOn checks it.
		TimerManager.setState(this, TimerManager.STATE_STARTED);
		startTimerService();
		bindToService();
		startKeepScreenOn();
	}

	private void startTimerService()
	{
		Util.print("MainActivity.startTimerService");

		Intent serviceIntent = new Intent(this, TimerService.class);
		// startService returns null when the service can't be found. That case is only logged, and
		// the state stays STARTED.
		ComponentName compName = startService(serviceIntent);
		if (compName == null)
		{
			Util.print("MainActivity.startTimerService could not start TimerService");
		}
	}

	private void stopTimerService()
	{
		Util.print("MainActivity.stopTimerService");

		Intent serviceIntent = new Intent(this, TimerService.class);

		// stopService returns false when no such service was running, which is only logged.
		boolean value = stopService(serviceIntent);
		if (!value)
		{
			Util.print("MainActivity.stopTimerService no TimerService to stop");
		}
	}

	private void updateTimerButtonsValues(int hours, int minutes, int seconds)
	{
		// Pads each field to at least two digits: 5 becomes "05", 0 becomes "00" and 12 stays
		// "12". Values above 99 show all their digits.
		String h;
		if (hours > 9)
			h = new Integer(hours).toString();
		else
			h = "0" + new Integer(hours).toString();
		String m;
		if (minutes > 9)
			m = new Integer(minutes).toString();
		else
			m = "0" + new Integer(minutes).toString();
		String s;
		if (seconds > 9)
			s = new Integer(seconds).toString();
		else
			s = "0" + new Integer(seconds).toString();

		mHoursButton.setText(h);
		mMinutesButton.setText(m);
		mSecondsButton.setText(s);
	}

	private void updateTimerButtonsState()
	{

		// In STOPPED the main button is green and every setting control accepts input. In STARTED
		// the button turns red and reads stop, and the time, interval, type and tone controls are
		// locked so they can't change mid-run. Any other state leaves the views as they are.
		int state = TimerManager.getState(this);

		switch (state)
		{
			case TimerManager.STATE_STOPPED:
				mPositiveButton.setBackgroundResource(R.drawable.btn_green_default);
				mPositiveButton.setText(R.string.start);
				mHoursButton.setClickable(true);
				mHoursButton.setFocusable(true);
				mMinutesButton.setClickable(true);
				mMinutesButton.setFocusable(true);
				mSecondsButton.setClickable(true);
				mSecondsButton.setFocusable(true);
				mIntervalSpinner.setClickable(true);
				mIntervalSpinner.setFocusable(true);
				mTypeSpinner.setClickable(true);
				mTypeSpinner.setFocusable(true);
				mToneButton.setClickable(true);
				mToneButton.setFocusable(true);
				break;
			case TimerManager.STATE_STARTED:
				mPositiveButton.setBackgroundResource(R.drawable.btn_red_default);
				mPositiveButton.setText(R.string.stop);
				mHoursButton.setClickable(false);
				mHoursButton.setFocusable(false);
				mMinutesButton.setClickable(false);
				mMinutesButton.setFocusable(false);
				mSecondsButton.setClickable(false);
				mSecondsButton.setFocusable(false);
				mIntervalSpinner.setClickable(false);
				mIntervalSpinner.setFocusable(false);
				mTypeSpinner.setClickable(false);
				mTypeSpinner.setFocusable(false);
				mToneButton.setClickable(false);
				mToneButton.setFocusable(false);
				break;
			default:
				break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Managed dialogs are built once per id and then reused; onPrepareDialog resets the
		// checked row before each later showing.
		Dialog dialog;
		switch (id)
		{
			case HOUR_DIALOG_ID:
				AlertDialog.Builder builder0 = new AlertDialog.Builder(this);
				builder0.setTitle(R.string.select_hours);

				// The item index equals the value, so row 7 of hours_array means 7 hours; the
				// current value preselects its row.
				int hours = Settings.getHours(this);

				builder0.setSingleChoiceItems(R.array.hours_array, hours, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// Dismisses at once on a pick and stores it, then rereads all three fields
						// from Settings to refresh the buttons.
						dialog.dismiss();
						Settings.setHours(MainActivity.this, which);

						int hours = Settings.getHours(MainActivity.this);
						int minutes = Settings.getMinutes(MainActivity.this);
						int seconds = Settings.getSeconds(MainActivity.this);
						
						updateTimerButtonsValues(hours, minutes, seconds);
					}
				});
				dialog = builder0.create();
				break;
			case MINUTE_DIALOG_ID:
				AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
				builder1.setTitle(R.string.select_minutes);

				int minutes = Settings.getMinutes(this);

				// sixty_array is shared by minutes and seconds; here too the picked index is
				// stored as the value.
				builder1.setSingleChoiceItems(R.array.sixty_array, minutes, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						Settings.setMinutes(MainActivity.this, which);

						int hours = Settings.getHours(MainActivity.this);
						int minutes = Settings.getMinutes(MainActivity.this);
						int seconds = Settings.getSeconds(MainActivity.this);
						
						updateTimerButtonsValues(hours, minutes, seconds);
					}
				});
				dialog = builder1.create();
				break;
			case SECOND_DIALOG_ID:
				AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
				builder2.setTitle(R.string.select_seconds);

				int seconds = Settings.getSeconds(this);

				builder2.setSingleChoiceItems(R.array.sixty_array, seconds, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						Settings.setSeconds(MainActivity.this, which);

						int hours = Settings.getHours(MainActivity.this);
						int minutes = Settings.getMinutes(MainActivity.this);
						int seconds = Settings.getSeconds(MainActivity.this);
						

						updateTimerButtonsValues(hours, minutes, seconds);
					}
				});
				dialog = builder2.create();
				break;
			case DIALOG_TTS_DATA_NOT_INSTALLED:
				AlertDialog.Builder builder3 = new AlertDialog.Builder(this);

				// The app name fills both format slots of the message.
				String s = String.format(getString(R.string.tts_data_not_installed_message), getString(R.string.app_name), getString(R.string.app_name));
				builder3.setMessage(s).setTitle(R.string.tts_data_not_installed_title).setCancelable(false)
						.setPositiveButton(R.string.install, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								// Install starts the system TTS data installer and closes this
								// activity. Skip only closes the dialog and leaves the timer
								// usable.
								installTTS();
								finish();
							}
						}).setNegativeButton(R.string.skip, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								// do nothing
							}
						});
				dialog = builder3.create();
				break;
			case DIALOG_LICENSE_ID:
				// The dialog can't be cancelled, so the user must pick buy or quit, and both end
				// the activity.
				dialog = new AlertDialog.Builder(this).setCancelable(false).setTitle(R.string.unlicensed_dialog_title).setMessage(R.string.unlicensed_dialog_body)
						.setPositiveButton(R.string.buy_button, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								// Opens the store page for this package. If no app can handle it,
								// the exception is swallowed and the activity still finishes.
								Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=" + getPackageName()));
								try
								{
									startActivity(marketIntent);
								}
								catch (ActivityNotFoundException e)
								{
									// market not found.
								}
								finish();
							}
						}).setNegativeButton(R.string.quit_button, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								finish();
							}
						}).create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getSupportMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Returns false for unknown items so the framework can handle them.
		boolean consumed = true;
		switch (item.getItemId())
		{
			case R.id.settings_item:
				Intent intent = new Intent(this, SettingsActivity.class);
				try
				{
					startActivity(intent);
				}
				catch (ActivityNotFoundException e)
				{
					e.printStackTrace();
				}
				break;

			case R.id.help_item:
				Intent newIntent = new Intent(this, HelpActivity.class);
				try
				{
					startActivity(newIntent);
				}
				catch (ActivityNotFoundException e)
				{
					e.printStackTrace();
				}
				break;

			default:
				consumed = false;
				break;
		}
		return consumed;
	}

	@Override
	protected void onResume()
	{
		// Refreshes the time and the control state from stored values, which may have changed
		// while the activity was paused.
		int hours = Settings.getHours(this);
		int minutes = Settings.getMinutes(this);
		int seconds = Settings.getSeconds(this);
		updateTimerButtonsValues(hours, minutes, seconds);
		updateTimerButtonsState();

		// Binds only when a timer is running, restoring the callback that onPause removed.
		if (TimerManager.getState(this) == TimerManager.STATE_STARTED)
			bindToService();

		timerStoppedReceiver = new BroadcastReceiver()
		{

			@Override
			public void onReceive(Context context, Intent intent)
			{
				Util.print("MainActivity.BroadcastReceiver.onReceive ACTION_TIMER_STOPPED");
				updateTimerButtonsState();

			}
		};

		// The receiver lets the buttons return to the stopped look when the service broadcasts
		// ACTION_TIMER_STOPPED while this screen is visible.
		IntentFilter filter = new IntentFilter(TimerService.ACTION_TIMER_STOPPED);
		registerReceiver(timerStoppedReceiver, filter);

		int type = Settings.getType(this);
		mTypeSpinner.setSelection(type);

		int interval = Settings.getInterval(this);

		int[] intervalArray = getResources().getIntArray(R.array.interval_values_array);

		// Maps the stored interval value back to a spinner position, falling back to position 0
		// when no entry matches. If the array held 30, 60 and 120 and 60 were stored, index would
		// become 1.
		int index = 0;
		for (int i = 0; i < intervalArray.length; i++)
		{
			if (intervalArray[i] == interval)
			{
				index = i;
				break;
			}
		}
		mIntervalSpinner.setSelection(index);
		mToneButton.setText(Settings.getToneTitle(this));

		startKeepScreenOn();

		// The hardware volume keys then adjust the audio stream the app plays on.
		setVolumeControlStream(Settings.getAudioStream(this));

		super.onResume();
	}

	/**
	 * On connect it wraps the binder in the AIDL interface and registers mCallback. A
	 * RemoteException there is ignored, which leaves the screen without timer updates.
	 */
	private ServiceConnection mConnection = new ServiceConnection()
	{
		// Called when the connection with the service is established
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Get the AIDL interface of the timer service
			mService = ITimerService.Stub.asInterface(service);

			// Registering callbacks
			try
			{
				mService.registerCallback(mCallback);
			}
			catch (RemoteException re)
			{
				// There should be no RemoteException
			}
			Util.print("ServiceConnection.onServiceConnected");
		}

		// Called when the connection with the service disconnects unexpectedly
		public void onServiceDisconnected(ComponentName className)
		{
			// Cleared so that unbindToService skips unregisterCallback on a dead service.
			mService = null;
			Util.print("ServiceConnection.onServiceDisconnected");
		}
	};

	/**
	 * Runs on a binder thread, so it only posts TIMER_CHANGED_MSG and leaves the views to
	 * mCallbackHandler. The hours, minutes and seconds arguments are not used.
	 */
	private ITimerCallback mCallback = new ITimerCallback.Stub()
	{

		public void timerChanged(int hours, int minutes, int seconds)
		{
			Util.print("ITimerCallback.timerChanged");

			mCallbackHandler.sendMessage(mCallbackHandler.obtainMessage(TIMER_CHANGED_MSG, 0, 0));
		}
	};

	/**
	 * Created in a field initializer, so it uses the looper of the thread that constructs the
	 * activity, which is the main thread. It rereads the time from Settings and redraws the
	 * buttons.
	 */
	private Handler mCallbackHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case TIMER_CHANGED_MSG:
					int hours = Settings.getHours(MainActivity.this);
					int minutes = Settings.getMinutes(MainActivity.this);
					int seconds = Settings.getSeconds(MainActivity.this);

					updateTimerButtonsValues(hours, minutes, seconds);
					updateTimerButtonsState();
					break;
				default:
					super.handleMessage(msg);
			}
		}
	};

	/**
	 * Callbacks of OnTimerExpiredListener: the first shows the time it is given, and the second
	 * redraws the button state from TimerManager.
	 */
	public void OnTimerExpired(int hours, int minutes, int seconds)
	{
		Util.print("MainActivity.OnTimerExpired");

		updateTimerButtonsValues(hours, minutes, seconds);
	}

	public void OnTimerStopped()
	{
		Util.print("MainActivity.OnTimerStopped");

		updateTimerButtonsState();
	}

	@Override
	protected void onPause()
	{
		// Undoes what onResume set up: the receiver is unregistered, the binding dropped and
		// screen-on released. A started service keeps running.
		unregisterReceiver(timerStoppedReceiver);

		unbindToService();

		mScreenManager.stopKeepScreenOn();

		super.onPause();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		TimerManager.getState(this);
	}

	/**
	 * If no activity handles the check, this is only logged and no TTS dialog appears.
	 */
	private void checkForTTS()
	{
		Intent checkIntent = new Intent();
		checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		try
		{
			startActivityForResult(checkIntent, MY_DATA_CHECK_CODE);
		}
		catch (ActivityNotFoundException e)
		{
			e.printStackTrace();
		}
	}

	private void launchRingtonePicker()
	{
		Intent intent = new Intent();
		intent.setAction(RingtoneManager.ACTION_RINGTONE_PICKER);
		// The type flags are ORed so the picker lists notification, alarm and ringtone sounds
		// together. The next three extras hide the default, silent and DRM entries.
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION | RingtoneManager.TYPE_ALARM | RingtoneManager.TYPE_RINGTONE);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_INCLUDE_DRM, false);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.tone_title));

		Uri uri = Settings.getTone(this);
		// Preselects the tone that is currently stored.
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
		try
		{
			startActivityForResult(intent, RINGTONE_CHECK_CODE);
		}
		catch (ActivityNotFoundException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Voice data that is present is only logged. Any of the three failure codes shows the
		// install dialog, and other codes are ignored.
		if (requestCode == MY_DATA_CHECK_CODE)
		{
			switch (resultCode)
			{
				case TextToSpeech.Engine.CHECK_VOICE_DATA_PASS:
					Util.print("MainActivity.onActivityResult voice data already installed");
					break;
				case TextToSpeech.Engine.CHECK_VOICE_DATA_BAD_DATA:
				case TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_VOLUME:
				case TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_DATA:
					Util.print("MainActivity.onActivityResult voice data not installed");
					showDialog(DIALOG_TTS_DATA_NOT_INSTALLED);
					break;
				default:
					break;
			}
		}
		else if (requestCode == RINGTONE_CHECK_CODE)
		{
			// A cancelled pick changes nothing. The picked URI is stored first, but its title is
			// stored only when RingtoneManager can resolve the tone; otherwise the button keeps
			// the previous title.
			if (resultCode == RESULT_OK)
			{

				Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				Settings.setTone(MainActivity.this, uri);

				Ringtone tone = RingtoneManager.getRingtone(this, uri);
				if (tone != null)
				{

					// show the ringtone's title somewhere
					String title = tone.getTitle(this);
					Util.print("MainActivity.onActivityResult tone title: " + title);
					Settings.setToneTitle(this, title);
				}
				else
				{
					Util.print("MainActivity.onActivityResult tone == null");
				}
				mToneButton.setText(Settings.getToneTitle(this));
			}
		}
	}

	/**
	 * Launches the platform installer for TTS voice data; a missing handler is only logged.
	 */
	private void installTTS()
	{
		Intent installIntent = new Intent();
		installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
		try
		{
			startActivity(installIntent);
		}
		catch (ActivityNotFoundException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		switch (id)
		{
			// Clears the old check and checks the stored value again, so a reused dialog shows the
			// current time rather than the time when it was built. setSelection scrolls that row
			// into view.
			case HOUR_DIALOG_ID:
				int hours = Settings.getHours(this);

				AlertDialog alert = (AlertDialog) dialog;
				ListView lw = alert.getListView();
				lw.clearChoices();
				lw.setItemChecked(hours, true);
				lw.setSelection(hours);
				break;
			case MINUTE_DIALOG_ID:
				int minutes = Settings.getMinutes(this);
				alert = (AlertDialog) dialog;
				lw = alert.getListView();
				lw.clearChoices();
				lw.setItemChecked(minutes, true);
				lw.setSelection(minutes);
				break;

			case SECOND_DIALOG_ID:
				int seconds = Settings.getSeconds(this);
				alert = (AlertDialog) dialog;
				lw = alert.getListView();
				lw.clearChoices();
				lw.setItemChecked(seconds, true);
				lw.setSelection(seconds);
				break;
			default:
				break;
		}

		super.onPrepareDialog(id, dialog);
	}

	/**
	 * Called from start, and from onResume when a timer is running; BIND_AUTO_CREATE creates the
	 * service if it isn't already running.
	 */
	void bindToService()
	{
		Util.print("MainActivity.bindToService");
		// The service is found by the action named after the AIDL interface, limited to this
		// package so the intent is explicit. The flag is set without checking the result of
		// bindService.
		bindService(new Intent(ITimerService.class.getName()).setPackage(getPackageName()), mConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}

	/**
	 * Does nothing unless bindToService ran since the last unbind, so the call in onPause after
	 * stop has no effect. The callback is unregistered only when the connection has delivered
	 * mService.
	 */
	void unbindToService()
	{
		Util.print("MainActivity.unbindToService");
		if (mIsBound)
		{
			// If we have received the service, and hence registered with it, then now is the time to unregister.
			if (mService != null)
			{
				try
				{
					Util.print("MainActivity.unbindToService unregisterCallback");
					mService.unregisterCallback(mCallback);
				}
				catch (RemoteException e)
				{
					// There is nothing special we need to do if the service has crashed.
				}
			}
			// Detach our existing connection.
			unbindService(mConnection);
			mIsBound = false;
		}
	}
}
