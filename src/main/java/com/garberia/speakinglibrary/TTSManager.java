/*
 * Speaks a list of sentences, or writes the first one to an audio file, through a fresh
 * TextToSpeech engine for each request. play and playToFile store the request, shut down any
 * current engine and create a new one. The engine's asynchronous onInit then applies locale and
 * rate and queues the work. Completion is detected through utterance IDs, after which the engine
 * is shut down and the completion listener gets SUCCESS or ERROR.
 */
package com.garberia.speakinglibrary;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class TTSManager implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener
{
	private final static String LAST_UTTERANCE_ID = "LAST_UTTERANCE_ID";	
	private final static float PAUSE = 1.0f;

	private final static int TYPE_PLAY = 0;
	private final static int TYPE_PLAY_TO_FILE = 1;

	/**
	 * The field is static, so a locale set through any instance is used by every instance at its
	 * next initialization.
	 */
	private static Locale mLocale = null;

	private TextToSpeech mTts = null;
	private Context mContext = null;

	private OnTTSCompleteListener mCompleteListener = null;
	private OnTTSInitListener mOnInitListener = null;

	private ArrayList<String> mList = new ArrayList<String>();

	private boolean mPause = false;

	private int mStream = AudioManager.STREAM_ALARM;

	private float mSpeechRate = 1.0f;

	private int mType = TYPE_PLAY;
	private String mFilename = null;

	public TTSManager(Context context, Locale locale, int stream, float speechRate, OnTTSInitListener listener)
	{
		mContext = context;
		
		mLocale = locale;
		
		mStream = stream;
		
		mOnInitListener = listener;
		
		mSpeechRate = speechRate;
	}
	
	public void setLanguage(Locale locale)
	{
		mLocale = locale;
	}
	
	public void setSpeechRate(float speechRate)
	{
		mSpeechRate = speechRate;
	}

	public void play(ArrayList<String> list, OnTTSCompleteListener listener, boolean pause, float speechRate, int stream)
	{
		mList.clear();
		mList = new ArrayList<String>(list);
		mCompleteListener = listener;
		mPause = pause;
		mType = TYPE_PLAY;
		mSpeechRate = speechRate;
		mStream = stream;
		
		// The engine is always recreated, since loadTTS only builds one when none exists; the
		// queued work starts in onInit, not here.
		releaseTTS();
		loadTTS();
	}

	public void playToFile(ArrayList<String> list, OnTTSCompleteListener listener, String filename, float speechRate, int stream)
	{
		mList.clear();
		mList = new ArrayList<String>(list);
		mCompleteListener = listener;
		mType = TYPE_PLAY_TO_FILE;
		mFilename = filename;
		mPause = false;		
		mSpeechRate = speechRate;
		mStream = stream;

		releaseTTS();
		loadTTS();
	}

	private void playSentences()
	{
		if (mPause)
		{
			addSilence(PAUSE);
		}

		// With three sentences and pause on, the queue becomes silence, s1, silence, s2, silence,
		// s3, silence, end marker; with pause off, the leading and trailing silences are dropped.
		for (int i = 0; i < mList.size(); i++)
		{
			String sentence = mList.get(i);	
			addSentence(sentence);

			if (i < (mList.size() - 1))
			{
				addSilence(PAUSE);
			}				
		}
		
		if (mPause)
		{
			addSilence(PAUSE);
		}
		
		addEndUtterance();
	}

	private void playSentencesToFile()
	{
		String sentence = mList.get(0);
		
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(mStream));
		// The sentence text serves as the utterance ID; in file mode onUtteranceCompleted accepts
		// any ID, so its value is never compared.
		map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, sentence);
		
		int status = mTts.synthesizeToFile(sentence, map, mFilename);
		
		if (status == TextToSpeech.ERROR)
		{
			onCompleted(TextToSpeech.ERROR);
		}
	}
	
	/**
	 * Add a sentence to the queue
	 * 
	 * @param sentence - The sentence
	 */
	@SuppressWarnings("deprecation")
	private void addSentence(String sentence)
	{
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(mStream));
		// An empty ID, unlike the end marker, does not trigger completion when this utterance
		// finishes.
		map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "");
		mTts.speak(sentence, TextToSpeech.QUEUE_ADD, map);
	}

	/**
	 * Add the last utterance to the queue
	 */
	@SuppressWarnings("deprecation")
	private void addEndUtterance()
	{
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(mStream));
		map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, LAST_UTTERANCE_ID);
		// It is queued last with QUEUE_ADD, so its completion means every earlier sentence and
		// silence has been spoken.
		mTts.speak(" ", TextToSpeech.QUEUE_ADD, map);		
	}

	/**
	 * Add a pause of <code>seconds</code> to the queue
	 * 
	 * @param seconds - The length of the pause (seconds)
	 */
	@SuppressWarnings("deprecation")
	private void addSilence(float seconds)
	{
		// On HONEYCOMB no silence is queued, so sentences follow each other without the one-second
		// pause.
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.HONEYCOMB)
		{
			HashMap<String, String> map = new HashMap<String, String>();
			map.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(mStream));
			map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "");
			
			mTts.playSilence((long)(seconds * 1000), TextToSpeech.QUEUE_ADD, map);
		}
	}

	/**
	 * Create the TTS instance; playback starts in onInit
	 */
	private void loadTTS()
	{
		if (mTts == null)
		{
			mTts = new TextToSpeech(mContext, this);
		}
	}

	/**
	 * Stop and release the TTS instance
	 */
	public void releaseTTS()
	{
		stopTTS();		
		if (mTts != null)
		{
			mTts.shutdown();
			mTts = null;
		}
	}

	/**
	 * Stop the TTS instance
	 */
	private void stopTTS()
	{
		if (mTts != null)
		{
			mTts.stop();				
		}
	}

	/**
	 * Set settings for the TTS instance
	 */
	private void initTTSSettings()
	{
		if (mTts != null)
		{
			// The return value is ignored, so setLanguage is applied whatever the availability
			// result is.
			mTts.isLanguageAvailable(mLocale);
			mTts.setLanguage(mLocale);
			mTts.setSpeechRate(mSpeechRate);
		}
	}
	
	@Override
	public void onInit(int status)
	{
		boolean onInitSuccess = false;
		
		if (status == TextToSpeech.SUCCESS)
		{
			onInitSuccess = true;
		}
		
		// The init listener hears about success or failure before any speech is queued.
		if (mOnInitListener != null)
		{
			mOnInitListener.onTTSInit(onInitSuccess);
		}
		
		if (status == TextToSpeech.SUCCESS)
		{			
			// Registration must succeed before anything is queued, since completion is only
			// detected through this listener.
			final int r = mTts.setOnUtteranceCompletedListener(this);

			if (r == TextToSpeech.ERROR)
			{
				onCompleted(TextToSpeech.ERROR);       
			}
			else
			{                   
				initTTSSettings();

				if (mType == TYPE_PLAY)
				{
					playSentences();
				}
				else
				{
					playSentencesToFile();
				}
			}
		}
		else
		{
			onCompleted(TextToSpeech.ERROR);
		}
	}

	private void onCompleted(int status)
	{
		// The engine is shut down before the listener runs, so the callback finds no live engine.
		releaseTTS();

		if (mCompleteListener != null)
		{			
			mCompleteListener.onTTSCompletion(status);
		}
	}
	
	@Override
	public void onUtteranceCompleted(String utteranceId)
	{
		// In play mode only the end marker completes the request; in file mode the single
		// synthesis finishing is enough.
		if (LAST_UTTERANCE_ID.equals(utteranceId))
		{
			onCompleted(TextToSpeech.SUCCESS);
		}
		else if (mType == TYPE_PLAY_TO_FILE)
		{
			onCompleted(TextToSpeech.SUCCESS);
		}
	}
}
