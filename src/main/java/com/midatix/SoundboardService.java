/*
 * A sound-playback service driven by intents: onStartCommand maps each action string to an
 * inherited playback call such as play, pause, skip, stop or rewind. Audio focus is requested and
 * abandoned through focusListener. On Android 8.0 and later it uses a cached AudioFocusRequest; on
 * older versions it uses a stream type. The outcome is recorded in focusState, which is shared
 * with the base class. Playing while already playing first seeks back to the start. A prepared
 * player sets the state and shows a notification. The lifecycle hooks are deliberately empty.
 * Binding returns an AudioBinder wrapping this service.
 */
package com.midatix;

import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
	
	public static final String ACTION_PLAY = "com.midatix.soundboard.action.PLAY";
	public static final String ACTION_PAUSE = "com.midatix.soundboard.action.PAUSE";
	public static final String ACTION_STOP = "com.midatix.soundboard.action.STOP";
	public static final String ACTION_SKIP = "com.midatix.soundboard.action.SKIP";
	public static final String ACTION_REWIND = "com.midatix.soundboard.action.REWIND";
	
	/**
	 * These three actions are not exposed as public constants, yet onStartCommand still dispatches
	 * them.
	 */
	private static final String ACTION_URL = "com.midatix.soundboard.action.URL";
	private static final String ACTION_PAUSE_IF_PLAYING = "com.midatix.soundboard.action.PAUSE_IF_PLAYING";
	private static final String ACTION_PLAY_IF_PAUSED = "com.midatix.soundboard.action.PLAY_IF_PAUSED";
	
	
	//Android 8.0
	protected AudioFocusRequest audioFocusRequest = null;
	
	@Override
	final AudioFocusRequest getAudioFocusRequest()
	{
		// Built once and reused, so requestFocus and abandonFocus pass the same request object.
		if( audioFocusRequest == null )
		{
			// Asks for transient focus that allows ducking and accepts a delayed grant. Because
			// setWillPauseWhenDucked is true, the system notifies focusListener instead of
			// lowering the volume itself.
			audioFocusRequest = new AudioFocusRequest.Builder( AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK ).setAudioAttributes( getAudioAttributes() ).setAcceptsDelayedFocusGain( true ).setWillPauseWhenDucked( true ).setOnAudioFocusChangeListener( focusListener )
					.build();
		}
		
		return audioFocusRequest;
	}
	
	@Override
	final void abandonFocus()
	{
		// getAudioFocusRequest uses API 26 classes, so it is reached only on Android 8.0 and
		// later.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
		{
			// Only a FOCUSED state is abandoned. The state drops to UNFOCUSED only when the
			// listener reports success; otherwise it stays FOCUSED and a later call can retry.
			if( focusState == FocusState.FOCUSED && focusListener != null && focusListener.abandonFocus( getAudioFocusRequest() ) )
			{
				focusState = FocusState.UNFOCUSED;
			}
		}
		else
		{
			if( focusState == FocusState.FOCUSED && focusListener != null && focusListener.abandonFocus() )
			{
				focusState = FocusState.UNFOCUSED;
			}
		}
	}
	
	
	@Override
	final int getStreamType()
	{
		return AudioManager.STREAM_SYSTEM;
	}
	
	@Override
	final int getFocusGainType()
	{
		return AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
	}
	
	@Override
	final void requestFocus()
	{
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
		{
			// Skips the request when focus is already held, so repeated play calls do not request
			// it again.
			if( focusState != FocusState.FOCUSED && focusListener != null && focusListener.requestFocus( getAudioFocusRequest() ) )
			{
				focusState = FocusState.FOCUSED;
			}
		}
		else
		{
			// Before Android 8.0, focus is requested by stream type rather than with a request
			// object.
			if( focusState != FocusState.FOCUSED && focusListener != null && focusListener.requestFocus( AudioManager.STREAM_MUSIC ) )
			{
				focusState = FocusState.FOCUSED;
			}
		}
	}
	
	
	@Override
	final void play( Intent intent )
	{
		// Pressing play on a sound that is already playing restarts it from position 0 when the
		// player supports seeking; the base play then runs as usual.
		if( state == PlayerState.Playing && player != null && player.supports( MediaCommand.Type.SEEK_TO ) )
		{
			player.seekTo( 0 );
		}
		
		super.play( intent );
	}
	
	
	@Override
	public void onPrepared( MediaPlayer mp )
	{
		setState( PlayerState.Playing );
		
		// For example, a title "Bell" produces "Bell (<playing label>)", where the label is the
		// localized playing string.
		setNotificationText( getTitle() + " " + "(" + getString( R.string.audio_notification_playing ) + ")" );
		
		showNotification();
	}
	
	/**
	 * The playback hooks are final and empty, so neither this class nor subclasses react to these
	 * events.
	 */
	@Override
	protected final void onPlay()
	{
	
	}
	
	@Override
	protected final void onPause()
	{
	
	}
	
	@Override
	protected final void onTrackProgress( String url , long percent )
	{
	
	}
	
	@Override
	protected final void onStop()
	{
	
	}
	
	@Override
	protected final void onTrackError( String url )
	{
	
	}
	
	@Override
	protected final void onRelease()
	{
	
	}
	
	
	/**
	 * These getters give the base class this service's own action strings.
	 */
	@Override
	public final String getPlayAction()
	{
		return ACTION_PLAY;
	}
	
	
	@Override
	public final String getPauseAction()
	{
		return ACTION_PAUSE;
	}
	
	
	@Override
	public final String getStopAction()
	{
		return ACTION_STOP;
	}
	
	
	@Override
	public final String getSkipAction()
	{
		return ACTION_SKIP;
	}
	
	
	@Override
	public final String getRewindAction()
	{
		return ACTION_REWIND;
	}
	
	
	@Override
	public int onStartCommand( Intent intent , int flags , int startId )
	{
		// A null intent is ignored, and an unrecognised action falls through without effect.
		if( intent != null )
		{
			final String action = intent.getAction();
			
			if( ACTION_PLAY.equals( action ) )
			{
				play( intent );
			}
			else if( ACTION_PAUSE.equals( action ) )
			{
				pause( true );
			}
			else if( ACTION_SKIP.equals( action ) )
			{
				skip();
			}
			else if( ACTION_STOP.equals( action ) )
			{
				stop();
			}
			else if( ACTION_REWIND.equals( action ) )
			{
				rewind();
			}
			else if( ACTION_URL.equals( action ) )
			{
				loadUrl( intent );
			}
			else if( ACTION_PAUSE_IF_PLAYING.equals( action ) )
			{
				pauseIfPlaying();
			}
			else if( ACTION_PLAY_IF_PAUSED.equals( action ) )
			{
				playIfPaused( intent );
			}
		}
		
		// Don't restart the service.
		return START_NOT_STICKY;
	}
	
	
	@Override
	public IBinder onBind( Intent intent )
	{
		// Every bind creates a new binder that wraps this same service instance.
		return new AudioBinder<>( this );
	}
}
