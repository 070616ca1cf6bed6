// Stands in for the device's audio output. Robolectric's AudioTrack counts every written frame as played at once, so a
// player drains its buffer as fast as it fills and keeps rebuffering: here a playing track plays its frames at its
// sample rate on the device's clock (SystemClock), and stalls when it runs out of written frames. Robolectric keeps
// stream volumes per AudioManager (per context): here, as on a device, they are the system's, one for all.
// Registered in src/test/resources/robolectric.properties.
package stubhost;

import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.HashMap;
import java.util.Map;

@Implements(AudioTrack.class)
public class AudioOut extends ShadowAudioTrack {
	@RealObject AudioTrack track;
	private long played, lastMs = -1;

	@Implementation
	@Override
	protected int getPlaybackHeadPosition() {
		long now = SystemClock.uptimeMillis();
		if (lastMs >= 0 && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
			played = Math.min(super.getPlaybackHeadPosition(), played + (now - lastMs) * track.getSampleRate() / 1000);
		lastMs = now;
		return (int) played;
	}

	@Implements(AudioManager.class)
	public static class Volumes extends ShadowAudioManager {
		static final Map<Integer, Integer> volumes = new HashMap<>();

		@Implementation
		@Override
		protected int getStreamVolume(int stream) {
			return volumes.getOrDefault(stream, super.getStreamVolume(stream));
		}

		@Implementation
		@Override
		protected void setStreamVolume(int stream, int index, int flags) {
			super.setStreamVolume(stream, index, flags);
			volumes.put(stream, super.getStreamVolume(stream));
		}

		@Resetter
		public static void resetVolumes() {
			volumes.clear();
		}
	}
}
