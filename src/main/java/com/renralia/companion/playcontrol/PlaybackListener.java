/*
 * Callbacks through which both players report client changes, action flags, playback state,
 * metadata bundles and artwork.
 */
package com.renralia.companion.playcontrol;

import android.graphics.Bitmap;
import android.os.Bundle;

public interface PlaybackListener {
	
	void onClientChanged(boolean clearing, String pkg);
	
	void onActionsChanged(int actions);
	
	void onPlaybackStateChanged(int state);
	
	void onMetadataChanged(Bundle bundle);
	
	void onArtworkChanged(Bitmap bitmap);
}
