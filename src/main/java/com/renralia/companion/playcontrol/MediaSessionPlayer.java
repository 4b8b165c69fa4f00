/*
 * Follows the first active media session the system reports and relays its metadata, artwork,
 * action flags and playback state to a PlaybackListener, while sending volume, media-key and
 * rating commands back to that session. Session tracking runs only while this app holds
 * notification access: the constructor starts it if access is already on, and a settings observer
 * starts or stops it as access is granted or revoked. Each session change goes through
 * ActiveSessionsListener to bindController, which attaches SessionCallback so later metadata and
 * state changes flow through updateMetadata and updatePlaybackState. Controller callbacks and
 * access changes are delivered through handler, created on the constructing thread.
 */
package com.renralia.companion.playcontrol;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.media.Rating;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

import com.renralia.companion.common.DebugLog;
import com.renralia.stream.NService;

import java.util.List;

/**
 * Playback control through media sessions.
 */
public class MediaSessionPlayer implements PlaybackControl{

	private final Context context;
	/**
	 * One callback instance is reused for every controller, so unbindController can unregister it
	 * from the old controller.
	 */
	private final SessionCallback controllerCallback;
	PlaybackListener listener;
	/**
	 * True while sessionsListener is registered with the session manager; it keeps the listener
	 * from being added twice or removed when absent.
	 */
	private boolean registered = false;
	private final MediaSessionManager sessionManager;
	/**
	 * The session currently followed, or null; it is replaced only when the active session's token
	 * differs.
	 */
	private MediaController mediaController;
	private boolean enabled = false;
	/**
	 * Bound to the looper of the constructing thread, so the constructor must run on a thread with
	 * a Looper; controller callbacks and access-change work run here.
	 */
	private Handler handler;

	public MediaSessionPlayer(Context context,PlaybackListener listener) {
		this.context = context.getApplicationContext();
		sessionManager = (MediaSessionManager)this.context.getSystemService(Context.MEDIA_SESSION_SERVICE);
		controllerCallback = new SessionCallback();
		this.listener = listener;
		this.handler = new Handler();
		// Tracking starts now only if access is already granted; otherwise the observer registered
		// below starts it later.
		enabled = MediaUtils.isNotificationAccessEnabled(this.context);
		if(enabled) {
			registerSessionListener();
		}
		// Registered whatever the current access is, so granting or revoking access later toggles
		// session tracking; notifyForDescendants is false, so only this exact setting URI triggers
		// it.
		context.getContentResolver().registerContentObserver(MediaUtils.notificationAccessUri, false, new SessionAccessObserver(new Handler()));
	}
	
	private final class SessionAccessObserver extends ContentObserver {
        public SessionAccessObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Access is re-read from the setting rather than inferred from the notice, and the
            // register or unregister call is posted to the outer handler so it runs with the rest
            // of the session work.
            final boolean enabled = MediaUtils.isNotificationAccessEnabled(context);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (enabled) {
                        registerSessionListener();
                    } else {
                        unregisterSessionListener();
                    }
                }
            });
        }
    }
	
	@SuppressLint("NewApi")
	private void bindController(MediaController controller) {
		// The controller is replaced only when none is bound or the session token differs; the
		// same session reported again keeps its single callback registration.
		if(mediaController == null || !controller.getSessionToken().equals(mediaController.getSessionToken())) {
			// Unbinding first reports clearing for the old package before the new client is
			// announced.
			unbindController();
			mediaController = controller;
			listener.onClientChanged(false, controller.getPackageName());
			mediaController.registerCallback(controllerCallback, handler);
		}
		
		// Runs for new and repeated sessions alike, so every active-session change pushes a fresh
		// snapshot of metadata and state to the listener.
		updateMetadata(controller.getMetadata());
		updatePlaybackState(controller.getPlaybackState());
	}

	@SuppressLint("NewApi")
	private void unbindController() {
		if(mediaController != null) {
			// Reported before the controller is dropped, while its package name is still
			// available.
			listener.onClientChanged(true, mediaController.getPackageName());
		}
		if(mediaController != null) {
			mediaController.unregisterCallback(controllerCallback);
			mediaController = null;
		}
	}

	@SuppressLint("NewApi")
	private CharSequence getAppLabel() {
		if(mediaController != null) {
			try {
				// Resolves the bound session's package to its user-visible label; the result is
				// null when nothing is bound or the package cannot be found.
				ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(mediaController.getPackageName(), 0);
				CharSequence appLabel = context.getPackageManager().getApplicationLabel(appInfo);
				return appLabel;
			}catch(PackageManager.NameNotFoundException e) {
				Log.w("companion.playcontrl", "get App Label error ", e);
			}
		}
		return null;
	}
	
	@SuppressLint("InlinedApi")
	public static int toPlaybackActions(long actions) {
		// maps session actions to transport control flags
		int playbackActions = 0;
		// Walks each power of two up to the value of actions and ORs in the matching flag for
		// every set bit; bits with no case add nothing, and bits at 2^31 and above are never
		// examined. For example ACTION_PLAY plus ACTION_PAUSE gives 0x4 | 0x10 = 0x14. The result
		// goes to the same onActionsChanged that RemoteControlPlayer feeds with RemoteController
		// transport flags.
		for(long i = 1; i <= actions && i < Integer.MAX_VALUE; i <<= 1) {
			if((i & actions) != 0)
				switch((int)(i < Integer.MAX_VALUE ? i : 0)) {
				case (int) PlaybackState.ACTION_SKIP_TO_PREVIOUS:
					playbackActions |= 0x1;
					break;
				case (int) PlaybackState.ACTION_REWIND:
					playbackActions |= 0x2;
					break;
				case (int) PlaybackState.ACTION_PLAY:
					playbackActions |= 0x4;
					break;
				case (int) PlaybackState.ACTION_PLAY_PAUSE:
					playbackActions |= 0x8;
					break;
				case (int) PlaybackState.ACTION_PAUSE:
					playbackActions |= 0x10;
					break;
				case (int) PlaybackState.ACTION_STOP:
					playbackActions |= 0x20;
					break;
				case (int) PlaybackState.ACTION_FAST_FORWARD:
					playbackActions |= 0x40;
					break;
				case (int) PlaybackState.ACTION_SKIP_TO_NEXT:
					playbackActions |= 0x80;
					break;
				case (int) PlaybackState.ACTION_SEEK_TO:
					playbackActions |= 0x100;
					break;
				case (int) PlaybackState.ACTION_SET_RATING:
					playbackActions |= 0x200;
					break;
				}
		}
		return playbackActions;
	}
	
	/**
	 * Translates session states into the integers passed to onPlaybackStateChanged, the callback
	 * RemoteControlPlayer fills with RemoteController states; for example STATE_PAUSED becomes 2,
	 * and any state not listed becomes -1.
	 */
	private int toPlaybackState(int state) {
		switch(state) {
		case PlaybackState.STATE_PLAYING:
			return 3;
		case PlaybackState.STATE_BUFFERING:
			return 8;
		case PlaybackState.STATE_FAST_FORWARDING:
			return 4;
		case PlaybackState.STATE_PAUSED:
			return 2;
		case PlaybackState.STATE_NONE:
			return 0;
		case PlaybackState.STATE_REWINDING:
			return 5;
		case PlaybackState.STATE_SKIPPING_TO_NEXT:
			return 6;
		case PlaybackState.STATE_SKIPPING_TO_PREVIOUS:
			return 7;
		case PlaybackState.STATE_STOPPED:
			return 1;
		case PlaybackState.STATE_ERROR:
			return 9;
		}
		
		return -1;
	}
	
	/**
	 * Last artwork sent to the listener, kept so an unchanged image is not resent and so
	 * pushEmptyMetadata knows whether to clear it.
	 */
	private Bitmap lastArtwork;
	private Bitmap scaleBitmap(Bitmap originBitmap, int maxWidth,
			int maxHeight) {
			int width = originBitmap.getWidth();
			int height = originBitmap.getHeight();
			Matrix matrix = new Matrix();
			// Scales each axis separately to exactly maxWidth by maxHeight without keeping the
			// aspect ratio: a 640x480 image gets factors 0.5 and about 0.667 and becomes 320x320.
			matrix.postScale((float)maxWidth / width, (float)maxHeight / height);
			return Bitmap.createBitmap(originBitmap, 0, 0, width, height, matrix, false);
	}
	
	/**
	 * Created anew on each registration and kept so unregisterSessionListener removes the same
	 * instance.
	 */
	ActiveSessionsListener sessionsListener;
	@SuppressLint("NewApi")
	private void registerSessionListener() {
		if(!registered) {
			try {
				Log.i("companion.playcontrl", "registering");
				sessionsListener = new ActiveSessionsListener();
				// Active sessions are requested on behalf of the NService component; the session
				// manager answers only for a component that is an enabled notification listener,
				// which is why tracking waits for notification access.
				ComponentName cn = new ComponentName(context, NService.class.getCanonicalName());
				sessionManager.addOnActiveSessionsChangedListener(sessionsListener, cn);
				// Set as soon as the add succeeds, so an exception from the initial query below
				// still leaves the listener counted as registered.
				registered = true;
				// Hands the sessions already active to the listener so a playing app is bound at
				// once instead of at the next change.
				sessionsListener.onActiveSessionsChanged(sessionManager.getActiveSessions(cn));
			}catch (Exception e) {
				// Failures are only logged; if the add itself threw, registered stays false and a
				// later access change can retry.
				Log.w("companion.playcontrl", "addOnActiveSessionsChangedListener failed ", e);
			}
		}
	}
	
	@SuppressLint("NewApi")
	void unregisterSessionListener() {
		if(registered) {
			sessionManager.removeOnActiveSessionsChangedListener(sessionsListener);
			registered = false;
		}
	}

	@SuppressLint("NewApi")
	private Bitmap getMetadataBitmap(MediaMetadata metadate) {

		if(DebugLog.enabled) {
			Log.d("companion.playcontrl", "getMetadataBitmap" );
		}
		MediaDescription description = metadate.getDescription();
		// The description's icon bitmap serves as artwork; when there is none, null is returned
		// and lastArtwork is left as it was.
		Bitmap icon = description.getIconBitmap();
		if(icon != null) {
			icon = scaleBitmap(icon, 320, 320);
			// After scaling to 320x320, an image pixel-identical to the last one yields null so
			// updateMetadata sends no artwork; a different one becomes the new lastArtwork.
			if(lastArtwork != null && lastArtwork.sameAs(icon)) {
				icon = null;
			}else {
				lastArtwork = icon;
			}
		}
		return icon;
	}

	@SuppressLint("NewApi")
	private Bundle buildMetadataBundle(MediaMetadata metadate) {
		Bundle bundle = new Bundle();
		
		MediaDescription description = metadate.getDescription();
		// The description's subtitle is reported as the artist.
		CharSequence artist = description.getSubtitle();
		if(artist != null) {
			bundle.putString("playcontrl.artist", artist.toString());
		}
		
		CharSequence title = description.getTitle();
		// Without a title the bound session's app label stands in, so the listener still has a
		// title to show.
		if(title == null) {
			title = getAppLabel();
		}
		if(title != null) {
			bundle.putString("playcontrl.title", title.toString());
		}
		
		// With no controller bound no rating fields are added, and the bundle is handed to the
		// listener here as well as by updateMetadata.
		if(mediaController == null) {
			listener.onMetadataChanged(bundle);
		} else {
			PlaybackState playbackState = mediaController.getPlaybackState();
			// Rating fields appear only when the session advertises ACTION_SET_RATING and its user
			// rating is thumb style: a rated value gives user_rating 1 for up or -1 for down plus
			// supports_thumbs true, an unrated one gives only supports_thumbs false.
			if(playbackState != null && (PlaybackState.ACTION_SET_RATING & playbackState.getActions()) != 0) {
				Rating rating = metadate.getRating(MediaMetadata.METADATA_KEY_USER_RATING);
				if(rating != null && rating.getRatingStyle() == Rating.RATING_THUMB_UP_DOWN) {
					if(rating.isRated()) {
						bundle.putInt("playcontrl.user_rating", rating.isThumbUp() ? 1 : -1);
						bundle.putBoolean("playcontrl.supports_thumbs", true);
					} else {
						bundle.putBoolean("playcontrl.supports_thumbs", false);
					}
				}
			}
		}
		return bundle;
	}

	private void updateMetadata(MediaMetadata metadate) {
		// A session without metadata is shown as an empty title with the app label as artist.
		if(metadate == null) {
			pushEmptyMetadata();
		}else {
			Bundle bundle = buildMetadataBundle(metadate);
			if(bundle != null) {
				listener.onMetadataChanged(bundle);
			}
			// Artwork is sent only when getMetadataBitmap found a new image; an unchanged image
			// produces no call.
			Bitmap artwork = getMetadataBitmap(metadate);
			if(artwork != null) {
				listener.onArtworkChanged(artwork);
			}
		}
	}

	private void pushEmptyMetadata() {
		Bundle bundle = new Bundle();
		CharSequence appLabel = getAppLabel();
		// An unresolved label becomes an empty artist string rather than a missing key.
		bundle.putString("playcontrl.artist", appLabel == null ? "" : appLabel.toString());
		bundle.putString("playcontrl.title", "");
		listener.onMetadataChanged(bundle);
		// Cleared artwork is announced with a null bitmap only if some artwork was sent before.
		if(lastArtwork != null) {
			listener.onArtworkChanged(null);
			lastArtwork = null;
		}
	}
	
	@SuppressLint("NewApi")
	private void updatePlaybackState(PlaybackState sessionState) {
		// A null state sends nothing, leaving the listener's previous actions and state in place.
		if(sessionState != null) {
			int actions = toPlaybackActions(sessionState.getActions());
			// A session reporting no mappable actions is still offered play/pause, the 0x8 flag in
			// toPlaybackActions.
			if(actions == 0) {
				actions = 8;
			}
			listener.onActionsChanged(actions);
			listener.onPlaybackStateChanged(toPlaybackState(sessionState.getState()));
		}
	}

	@SuppressLint("NewApi")
	private class SessionCallback extends MediaController.Callback {
		
		@Override
		public void onMetadataChanged(MediaMetadata metadata) {
			updateMetadata(metadata);
		}

		@Override
		public void onPlaybackStateChanged(PlaybackState state) {
			updatePlaybackState(state);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void adjustVolume(int direction) {
		if(mediaController != null) {
			// Volume goes to the session's own volume handling; flags 0 requests no volume UI.
			mediaController.adjustVolume(direction, 0);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void sendMediaKey(int event) {
		if(mediaController != null) {
			// Sends a key-down (action 0) and then a key-up (action 1) for the given key code as
			// one press; commands are dropped when no session is bound.
			mediaController.dispatchMediaButtonEvent(new KeyEvent(0, event));
			mediaController.dispatchMediaButtonEvent(new KeyEvent(1, event));
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public void setRating(int rating) {
		Rating newRating;
		// 0 clears the thumb rating, 1 is thumb up and any other value, negatives included, is
		// thumb down; the rating is built even with no session bound and then discarded.
		switch(rating) {
		case 0:
			newRating = Rating.newUnratedRating(Rating.RATING_THUMB_UP_DOWN);
			break;
		case 1:
			newRating = Rating.newThumbRating(true);
			break;
		default:
			newRating = Rating.newThumbRating(false);
			break;
		}
		if(mediaController != null) {
			mediaController.getTransportControls().setRating(newRating);
		}
	}
	
	@SuppressLint("NewApi")
	private class ActiveSessionsListener implements MediaSessionManager.OnActiveSessionsChangedListener {

		@Override
		public void onActiveSessionsChanged(List<MediaController> controllers) {
			// Only the first controller in the session manager's list is followed; a null or empty
			// list, or a null first entry, unbinds the current one.
			if(controllers != null && !controllers.isEmpty() && controllers.get(0) != null) {
				bindController(controllers.get(0));
			}else {
				unbindController();
			}
		}
	}
}
