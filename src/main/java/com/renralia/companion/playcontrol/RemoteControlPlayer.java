/*
 * Tracks the current media client through the RemoteController API and relays its metadata,
 * artwork, transport flags and playback state to a PlaybackListener. Like MediaSessionPlayer, it
 * registers only while this app holds notification access, and it re-registers or releases the
 * controller when the access setting changes. Registration with the audio service uses reflective
 * calls to hidden methods and passes the NService component. Media keys go out as explicit
 * ACTION_MEDIA_BUTTON broadcasts to the receiver found for the client package in onClientChange,
 * ratings are written back through the controller's metadata editor, and volume changes go
 * straight to the music stream.
 */
package com.renralia.companion.playcontrol;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.media.IRemoteControlDisplay;
import android.media.MediaMetadataRetriever;
import android.media.Rating;
import android.media.RemoteController;
import android.media.RemoteController.MetadataEditor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.renralia.stream.NService;

import java.lang.reflect.Method;

/**
 * Playback control through RemoteController and media button broadcasts.
 */
public class RemoteControlPlayer implements PlaybackControl{
	private Context context;
	private RemoteController remoteController;
	
	/**
	 * One listener instance is given to every RemoteController this class creates, so
	 * re-registration keeps reporting to the same PlaybackListener.
	 */
	private RemoteController.OnClientUpdateListener clientUpdateListener;
	/**
	 * Receiver class and package of the current client, set in onClientChange; while no client is
	 * known both are null, and sendMediaKey then does nothing.
	 */
	private String currentBroadcastClass;
	private String broadcastPackage;
	
	private Handler handler;
	private boolean enabled = false;

	public RemoteControlPlayer(Context context,PlaybackListener listener) {
		this.context = context.getApplicationContext();
		clientUpdateListener = new RemoteClientListener(listener);
		handler = new Handler();
		enabled = MediaUtils.isNotificationAccessEnabled(this.context);
		if(enabled) {
			registerRemoteController();
		}

        // Registered whether or not access is enabled now, so a later grant starts tracking and a
        // revoke releases the controller.
        context.getContentResolver().registerContentObserver(
                MediaUtils.notificationAccessUri, false,
                new NotificationAccessObserver(new Handler()));
	}
	
	private final class NotificationAccessObserver extends ContentObserver {
        public NotificationAccessObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Access is re-read from the setting, and the change is applied on the outer handler's
            // thread.
            final boolean enabled = MediaUtils.isNotificationAccessEnabled(context);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (enabled) {
                        registerRemoteController();
                    } else {
                    	releaseRemoteController();
                    }
                }
            });
        }
    }
	
	@SuppressLint("NewApi")
	private void releaseRemoteController() {
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		// With no controller held this does nothing; otherwise the controller is unregistered and
		// forgotten.
		if(remoteController != null) {
			audioManager.unregisterRemoteController(remoteController);
			remoteController = null;
		}
	}
	
	@SuppressLint("NewApi")
	private void registerRemoteController() {
		try {
			AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			
			// An existing controller is unregistered first, so repeated grants do not leave an old
			// registration behind.
			if(remoteController != null) {
				audioManager.unregisterRemoteController(remoteController);
			}
			remoteController = new RemoteController(context, clientUpdateListener);
			// Artwork is requested at 320x320, the same size passed to the audio service
			// registration below.
			remoteController.setArtworkConfiguration(320, 320);
			
			// register the display directly with the audio service through reflection
			Method getServiceMethod =  AudioManager.class.getDeclaredMethod("getService");
			getServiceMethod.setAccessible(true);
			
			Method getRcDisplay =  RemoteController.class.getDeclaredMethod("getRcDisplay");
			getRcDisplay.setAccessible(true);
			Object rcdisplay = getRcDisplay.invoke(remoteController);
			
			Object audioService = getServiceMethod.invoke(audioManager);
			Method registerRemoteControllerMethod = audioService.getClass().getMethod("registerRemoteController", IRemoteControlDisplay.class, int.class, int.class, ComponentName.class);
			ComponentName componentName = new ComponentName(context, NService.class.getCanonicalName());
			boolean registered = (Boolean)registerRemoteControllerMethod.invoke(audioService, rcdisplay, 320, 320, componentName);
			// The audio service answers with a Boolean; only on true is the controller marked
			// registered through its hidden setIsRegistered.
			if(!registered) {
				Log.w("companion.playcontrl", "error registering remote controller");
			} else {
				Method setIsRegistered = RemoteController.class.getDeclaredMethod("setIsRegistered",  boolean.class);
				setIsRegistered.setAccessible(true);
				setIsRegistered.invoke(remoteController, true);
			}
		}catch (Exception e) {
			// Any reflective failure, such as a missing method, is logged; remoteController then
			// keeps the new instance even though its registration may not have completed.
			Log.w("companion.playcontrl", "register remote controller failed ", e);
		}
	}
	
	@Override
	public void adjustVolume(int direction) {
		// Only +1 and -1 are honoured; they raise or lower the music stream by one step with the
		// system volume UI shown, and any other value is ignored.
		if(direction == 1 || direction == -1) {
			AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction == 1  ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
		}
	}

	@Override
	public void sendMediaKey(int event) {
		if(currentBroadcastClass != null) {
			Log.d("companion.playcontrl", "dCurrentBroadcastClass > " + currentBroadcastClass);
			
			// The down event is stamped one millisecond before the up event so the pair reads as
			// one ordered press.
			long when = SystemClock.uptimeMillis();
			sendMediaKeyEvent(new KeyEvent(when - 1, when - 1, KeyEvent.ACTION_DOWN, event, 0));
			sendMediaKeyEvent(new KeyEvent(when, when, KeyEvent.ACTION_UP, event, 0));
			
		}
	}

	public void sendMediaKeyEvent(KeyEvent event) {
		Intent intent = new Intent();
		// The explicit package and class target only the client's own receiver, so a caller needs
		// both broadcastPackage and currentBroadcastClass set by onClientChange.
		intent.setClassName(broadcastPackage, currentBroadcastClass);
		intent.putExtra(Intent.EXTRA_KEY_EVENT, event);
		intent.setAction(Intent.ACTION_MEDIA_BUTTON);
		context.sendBroadcast(intent);

	}

	@Override
	@SuppressLint("NewApi")
	public void setRating(int rating) {
		// Does nothing without a controller. Nothing changes unless the current user rating uses the
		// thumb style. The mapping is 0 to unrated, 1 to thumb up, and any other value to thumb
		// down.
		if(remoteController == null) {
			return;
		}
		MetadataEditor metadateEditor = remoteController.editMetadata();
		
		Rating oldRating = (Rating) metadateEditor.getObject(MetadataEditor.RATING_KEY_BY_USER, null);
		if(oldRating != null && oldRating.getRatingStyle() == Rating.RATING_THUMB_UP_DOWN) {
			switch(rating) {
			case 0:
				oldRating = Rating.newUnratedRating(Rating.RATING_THUMB_UP_DOWN);
				break;
			case 1:
				oldRating = Rating.newThumbRating(true);
				break;
			default:
				oldRating =  Rating.newThumbRating(false);
				break;
			}
			// apply() sends the edited rating to the client; only the user rating key is changed.
			metadateEditor.putObject(MetadataEditor.RATING_KEY_BY_USER, oldRating);
			metadateEditor.apply();
		}
	}
	
	@SuppressLint("NewApi")
	private class RemoteClientListener implements RemoteController.OnClientUpdateListener {

		private final PlaybackListener listener;
		
		public RemoteClientListener(PlaybackListener listener) {
			this.listener = listener;
		}
		
		@Override
		public void onClientChange(boolean clearing) {
			try {
				// The client's package name is read through the hidden
				// getRemoteControlClientPackageName; if that call fails, the exception skips every
				// state change and the listener is not told.
				Method getRemoteControlClientPackageNameMethod = remoteController.getClass().getDeclaredMethod("getRemoteControlClientPackageName");
				getRemoteControlClientPackageNameMethod.setAccessible(true);
				String Package = (String)getRemoteControlClientPackageNameMethod.invoke(remoteController);
				Log.d("companion.playcontrl", "onClientChange package="+ (Package==null?"null":Package));
				
				// Clearing drops the target so sendMediaKey stops; otherwise the receiver class is
				// looked up in the new package and may be null, in which case keys are not sent.
				if(clearing) {
					broadcastPackage = null;
					currentBroadcastClass = null;
				} else {
					broadcastPackage = Package;
					currentBroadcastClass = MediaUtils.findReceiverClass(context, broadcastPackage);
				}
				
				listener.onClientChanged(clearing, Package);
        	} catch (Exception e) {
                Log.w("companion.playcontrl", "get remote control client faild package ", e);
            }
			
		}

		@Override
		public void onClientMetadataUpdate(MetadataEditor metadataEditor) {
			Bundle bundle = new Bundle();
			bundle.putString("playcontrl.album", metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_ALBUM, ""));
			// Album artist is preferred with the track artist as fallback; every text field
			// defaults to an empty string, and only this player adds an album entry.
			String artist = metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "");
			if(TextUtils.isEmpty(artist)) {
				artist = metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_ARTIST, "");
			}
			bundle.putString("playcontrl.artist", artist);
			bundle.putString("playcontrl.title", metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_TITLE, ""));
			
			int[] keys = metadataEditor.getEditableKeys();
			boolean ratingEditable = false;
			if(keys != null) {
				// Rating fields are added only when the client lists the user rating among its
				// editable keys and the rating is thumb style, with the same user_rating and
				// supports_thumbs meaning as in MediaSessionPlayer.
				for(int key : keys) {
					if(key == MetadataEditor.RATING_KEY_BY_USER) {
						ratingEditable = true;
					}
				}
			}
			if(ratingEditable) {
				
				Rating rating = (Rating) metadataEditor.getObject(MetadataEditor.RATING_KEY_BY_USER, null);
				if(rating != null && rating.getRatingStyle() == Rating.RATING_THUMB_UP_DOWN) {
					if(rating.isRated()) {
						bundle.putInt("playcontrl.user_rating", rating.isThumbUp() ? 1 : -1);
                        bundle.putBoolean("playcontrl.supports_thumbs", true);
					}else {
						 bundle.putBoolean("playcontrl.supports_thumbs", false);
					}
				}
			}
			
			listener.onMetadataChanged(bundle);
			// Artwork is forwarded on every update, possibly null, so the listener clears the
			// image when the client has none.
			listener.onArtworkChanged(metadataEditor.getBitmap(MetadataEditor.BITMAP_KEY_ARTWORK, null));
		}

		@Override
		public void onClientPlaybackStateUpdate(int state) {
			listener.onPlaybackStateChanged(state);
		}

		@Override
		public void onClientPlaybackStateUpdate(int state, long stateChangeTimeMs,
				long currentPosMs, float speed) {
			// Time, position and speed are dropped, and only the state reaches the listener.
			onClientPlaybackStateUpdate(state);
		}

		@Override
		public void onClientTransportControlUpdate(int transportControlFlags) {
			// Flags pass through unchanged; MediaSessionPlayer.toPlaybackActions produces its
			// values for this same callback.
			listener.onActionsChanged(transportControlFlags);
		}
	}

}
