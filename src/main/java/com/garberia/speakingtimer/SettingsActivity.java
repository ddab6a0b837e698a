/*
 * Shows the app's preference screen and keeps each list preference's summary in step with its
 * stored value. onCreate inflates the preference XML, caches the preferences it needs and builds a
 * TTSManager and a VolumeManager from the current settings. onResume refreshes every summary and
 * registers for SharedPreferences changes, and onPause unregisters. Changes in between are routed
 * by key to the matching summary updater. Tapping the listen entry speaks a sample through TTS
 * after setting the volume. Completion and onDestroy call setCurrentVolume on the VolumeManager
 * again. Other entries open store pages, mail, sharing, system TTS settings or an About dialog
 * built from HTML string resources.
 */
package com.garberia.speakingtimer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.garberia.speakinglibrary.CommonUtil;
import com.garberia.speakinglibrary.OnTTSCompleteListener;
import com.garberia.speakinglibrary.TTSManager;
import com.garberia.speakinglibrary.VolumeManager;

import java.util.ArrayList;

public class SettingsActivity extends SherlockPreferenceActivity
	implements SharedPreferences.OnSharedPreferenceChangeListener, 
	OnTTSCompleteListener,
	Preference.OnPreferenceChangeListener {

	private TTSManager mTTSManager;
	private VolumeManager mVolumeManager;
	/**
	 * Passed to showDialog and matched in onCreateDialog to build the About dialog.
	 */
	private static final int ABOUT_DIALOG_ID = 0;
	/**
	 * The preference fields are assigned in onCreate via findPreference. The XML must define each
	 * key, or the later setSummary and getKey calls throw NullPointerException.
	 */
	private ListPreference mLanguagePreference;
	private ListPreference mSpeechRatePreference;
	private ListPreference mVolumePreference;
	private CheckBoxPreference mUseSystemVolume;
	private ListPreference mAudioStreamPreference;
	private ListPreference mAutoDismissListPreference;
	
	private void updateSpeechRateSummary() {
		mSpeechRatePreference.setSummary(Settings.getSpeechRateString(this));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
        addPreferencesFromResource(R.xml.preferences);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
	    // The component is used only for its package name. If the lookup fails, the empty version
	    // string is shown as the summary.
	    ComponentName comp = new ComponentName(this, PreferenceActivity.class);
	    String version = "";
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(comp.getPackageName(), 0);
            version = pinfo.versionName;
        }
        catch (Exception e) {
        }
        getPreferenceScreen().findPreference("key_pref_about_version").setSummary(version);
        
        mVolumePreference = (ListPreference) getPreferenceScreen().findPreference("key_volume");
        mLanguagePreference = (ListPreference) getPreferenceScreen().findPreference("key_spoken_language");    
        mUseSystemVolume = (CheckBoxPreference) getPreferenceScreen().findPreference("key_use_system_volume");
        mAudioStreamPreference = (ListPreference) getPreferenceScreen().findPreference("key_audio_stream");
        mSpeechRatePreference = (ListPreference) getPreferenceScreen().findPreference("key_speech_rate");
        mAutoDismissListPreference = (ListPreference) getPreferenceScreen().findPreference("key_automatic_dismiss");
        // Only the auto-dismiss preference gets a per-preference listener. Its handler must return
        // true for the new value to be saved.
        mAutoDismissListPreference.setOnPreferenceChangeListener(this);
        
        // Locale, stream and rate are read once here. The listen action sets the language again
        // and passes the current rate and stream to play, so later changes still take effect.
        mTTSManager = new TTSManager(this, 
        		Settings.getSpokenLocale(this),
        		Settings.getAudioStream(this), 
        		Settings.getSpeechRate(this), 
        		null);
        
        mVolumeManager = new VolumeManager(this, Settings.getAudioStream(this));
        
        // Remove the TTS system settings entry when CommonUtil says so
        if (CommonUtil.removeTTSSystemSettings()) {
        	PreferenceCategory category = (PreferenceCategory) findPreference("key_pref_tts_category");
        	category.removePreference(getPreferenceScreen().findPreference("key_tts_preferences"));
        }

        // The manual volume list is disabled while the system volume option is on.
        enableVolumePreference(!Settings.getUseSystemVolume(this));

	}
	
	private void setAutomaticDismissSummary() {
		// The stored number is turned back into a string so that the value array can be matched to
		// its entry, and that entry becomes the summary.
		String autoDismiss = CommonUtil.indexToVolume(this, 
				String.valueOf(Settings.getAutoDismiss(this)), 
				R.array.array_auto_stop_entries, 
				R.array.array_auto_stop_entries_values);
				
		mAutoDismissListPreference.setSummary(autoDismiss);
	}
	
	/**
	 * getSpokenLocaleString and getSpokenLocaleIndex both store a default language first if none
	 * is set. This means the summary and the selected index always come from a valid stored index.
	 */
	private void setSpokenLanguage() {
		String phrase = Settings.getSpokenLocaleString(this);
		mLanguagePreference.setSummary(phrase);
		int index = Settings.getSpokenLocaleIndex(this);
		mLanguagePreference.setValueIndex(index);
	}
	
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
    	// Each handled key returns true. Any other key, and the About entry after its dialog is
    	// shown, falls through to the superclass.
    	String key = preference.getKey();
    	if (key.equals("key_pref_about_about")) {
    		showDialog(ABOUT_DIALOG_ID);
    	} else {
	        if (key.equals("key_market_update")) {
	        	ComponentName comp = new ComponentName(this, SettingsActivity.class);
				// Builds a market search URI from the package name. If no app can handle it, the
				// exception is logged and the click still counts as handled.
				Intent newIntent = new Intent(Intent.ACTION_VIEW
						,Uri.parse("market://search?q=pname:"+comp.getPackageName()));
				
				try {
					startActivity(newIntent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				
				return true;
	        } else if (key.equals("key_market_other")){

				Intent newIntent = new Intent(Intent.ACTION_VIEW
						,Uri.parse("market://search?q=pub:\"Example Developer\""));
				
				try {
					startActivity(newIntent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				
				return true;
	        } else if(key.equals("key_pref_about_send_mail")){
	        	// Sends through a chooser with the app name as subject. If no mail app exists, the
	        	// exception is logged.
	        	Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	        	emailIntent.setType("text/csv");	
	        	
	        	emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, 
	        			new String[] {"developer@mail.example"});
	        	emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, 
	        			getString(R.string.app_name));
	        	try {
        			startActivity(Intent.createChooser(emailIntent, getString(R.string.send_mail_chooser)));
	        	} catch (android.content.ActivityNotFoundException ex) {
	        	    ex.printStackTrace();
	        	}
				
				return true;
	        } else if (key.equals("key_pref_tell_your_friends")) {
	        	CommonUtil.shareApp(this, 
	        			R.string.share_app_title,
	        			R.string.share_app_subject,
	        			R.string.share_app_text);
				return true;
	        } else if (key.equals("key_tts_listen")) {
	        	// Queues two phrases: a sample sentence for the spoken locale, then a time-left
	        	// announcement built from fixed arguments, both in that locale.
	        	String sample = getString(Util.getTTSSampleResId(this, Settings.getSpokenLocale(this)));
	        	
	        	ArrayList<String> list = new ArrayList<String>();
	        	list.add(sample);
	        	
	        	String timeLeft = AnnouncementsManager.getTimeLeft(this, AnnouncementsManager.TYPE_TIME, 2, 10, 40, Settings.getSpokenLocale(this));
	        	list.add(timeLeft);
	        	
	        	mTTSManager.setLanguage(Settings.getSpokenLocale(this));
	        	
	        	// Make sure the volume is what it is supposed to be.
	        	mVolumeManager.setCurrentVolume();
	        	mVolumeManager.setVolume(Settings.getAudioStream(this), 
	        			Settings.getActualVolume(this));
	        	
	        	// Passing this as listener makes onTTSCompletion run when playback ends.
	        	mTTSManager.play(list, this, false, 
	        			Settings.getSpeechRate(this), Settings.getAudioStream(this));
	        	return true;
	        } else if (key.equals("key_tts_preferences")) {
	        	CommonUtil.startSystemTTSSettings(this);
	        	return true;
	        }
    	}
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
    
	private AlertDialog createAboutDialog() {
		
       	ComponentName comp = new ComponentName(this, SettingsActivity.class);
    	String version = "";
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(comp.getPackageName(), 0);
            version = pinfo.versionName;
        }
        catch (Exception e) {
        }
        
		// The format string takes the app name and then the version as its two arguments. The
		// pieces are appended in the order they appear in the dialog.
		String formatText = getString(R.string.about_text_version);
		String resultsText = String.format(formatText, getString(R.string.app_name), version);
		CharSequence styledResults = Html.fromHtml(resultsText);
		SpannableStringBuilder sb = new SpannableStringBuilder();
		sb.append(styledResults);
		sb.append(getText(R.string.about_text_version_value));
		
		String aboutText = getString(R.string.about_text_developer);
		CharSequence developer = Html.fromHtml(aboutText);
		
		sb.append(developer);
		sb.append(getText(R.string.about_text_developer_value));
		
		String copyrightText = getString(R.string.about_text_copyright);
		CharSequence copyright = Html.fromHtml(copyrightText);		
		sb.append(copyright);
		
		String thanksText = getString(R.string.about_text_thanks_value);
		CharSequence thanks = Html.fromHtml(thanksText);
		
		sb.append("\n\n");
		sb.append(thanks);
		
		View view = View.inflate(this, R.layout.about_dialog, null);
		TextView textView = (TextView)view.findViewById(R.id.message);
		textView.setText(sb);
		// Linkify marks URLs and addresses as links, and LinkMovementMethod lets the TextView
		// respond to taps on them.
		Linkify.addLinks(textView, Linkify.ALL);
		textView.setMovementMethod(LinkMovementMethod.getInstance());

	    AlertDialog dialog = new AlertDialog.Builder(this)
	        .setTitle(R.string.about)
	        .setView(view)
	        .create();
		return dialog;
	}
    
    @Override
    protected Dialog onCreateDialog (int id) {
    	Dialog dialog; 
    	// Any id other than ABOUT_DIALOG_ID is left to the superclass.
    	if (id == ABOUT_DIALOG_ID) {
    		dialog = createAboutDialog();
    	} else {
    		dialog = super.onCreateDialog(id);
    	}
    	return dialog;
    }

	void enableVolumePreference(boolean enable) {
		mVolumePreference.setEnabled(enable);
	}

	private void setAudioStreamSummary() {
		// While this screen is shown, the hardware volume keys adjust the stream chosen in
		// settings.
		setVolumeControlStream(Settings.getAudioStream(this));
		mAudioStreamPreference.setSummary(Settings.getAudioStreamString(this));
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only the key text goes into the log line. No value is appended.
		StringBuilder valueBuilder = new StringBuilder(key + " value:");
		if (key.equals(mVolumePreference.getKey())) {
			// A missing volume reads as "70" and is mapped through the volume value and entry
			// arrays to its label.
			String key_volume = sharedPreferences.getString("key_volume", "70");
            String volume = CommonUtil.indexToVolume(this, key_volume, 
            		R.array.array_volume_entries, 
            		R.array.array_volume_entries_values);
            
			mVolumePreference.setSummary(volume);
		}
		else if (key.equals(mSpeechRatePreference.getKey())) {
			updateSpeechRateSummary();
		}
		else if (key.equals(mUseSystemVolume.getKey())) {
			enableVolumePreference(!Settings.getUseSystemVolume(this));
		}
		else if (key.equals(mAudioStreamPreference.getKey())) {
			setAudioStreamSummary();
		}
		else if (key.equals(mAutoDismissListPreference.getKey())) {
			setAutomaticDismissSummary();
		}
		else if (key.equals(mLanguagePreference.getKey())) {
			setSpokenLanguage();
		}

		Util.print("SettingsActivity.onSharedPreferenceChanged " + valueBuilder);
	}

	@Override
	protected void onResume() {

		// Summaries are refreshed from stored values before the listener is registered.
		// Registering here and unregistering in onPause limits change callbacks to while the
		// screen is in the foreground.
		String key_volume = PreferenceManager.getDefaultSharedPreferences(this).getString("key_volume", "70");
        String volume = CommonUtil.indexToVolume(this, key_volume, 
        		R.array.array_volume_entries, 
        		R.array.array_volume_entries_values);
        
		mVolumePreference.setSummary(volume);
		
		updateSpeechRateSummary();
		
		setSpokenLanguage();
		
		setAudioStreamSummary();
		
		setAutomaticDismissSummary();
		
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
		
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onDestroy() {
		// Releases the TTS engine and calls setCurrentVolume once more, in case playback was still
		// running.
		mTTSManager.releaseTTS();
		mVolumeManager.setCurrentVolume();
		super.onDestroy();
	}
	
	@Override
	public void onTTSCompletion(int completionStatus) {
		mVolumeManager.setCurrentVolume();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    // The action bar's up arrow, enabled in onCreate, closes this screen.
	    case android.R.id.home:
	        finish();
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();
		boolean unhandled = true;
		if (key.equals(mAutoDismissListPreference.getKey())) {
			setAutomaticDismissSummary();
			unhandled = false;
		}
		
		return !unhandled;
	}
}
