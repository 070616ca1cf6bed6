/*
 * Plays decoded 16-bit PCM through an AudioTrack on the feed's own thread. run creates a
 * stream-mode track, then repeatedly takes a block of samples with acquireSamples, writes all of
 * it, and hands it back with releaseSamples. Playback is held back until the track's unplayed data
 * reaches the configured buffer size. When the stream ends by EOF the remaining audio is played
 * out before the track is paused, flushed and released.
 */
package com.dalrovex.android;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.spoledge.aacdecoder.PCMFeed;
import com.spoledge.aacdecoder.PlayerCallback;

public class PCMFeedWrapper extends PCMFeed {

	private static final String LOG = "PCMFeedWrapper";

	public PCMFeedWrapper(int sampleRate, int channels, int bufferSizeInBytes,
			PlayerCallback playerCallback) {
		super(sampleRate, channels, bufferSizeInBytes, playerCallback);
	}

	@Override
	public void run() {
		Log.d(LOG, "run(): sampleRate=" + sampleRate + ", channels=" + channels
				+ ", bufferSizeInBytes=" + bufferSizeInBytes + " ("
				+ bufferSizeInMs + " ms)");

		AudioTrack audiotrack = null;

		isPlaying = false;
		try {
			audiotrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
					(channels == 1 ? AudioFormat.CHANNEL_CONFIGURATION_MONO
							: AudioFormat.CHANNEL_CONFIGURATION_STEREO),
					AudioFormat.ENCODING_PCM_16BIT, bufferSizeInBytes,
					AudioTrack.MODE_STREAM);

			audiotrack.setPlaybackPositionUpdateListener(this);
			audiotrack.setPositionNotificationPeriod(msToSamples(200,
					sampleRate, channels));

			if (this.playerCallback != null) {
				this.playerCallback.playerAudioTrackCreated(audiotrack); // callback
			}

			this.audioTrack = audiotrack;

		} catch (Throwable t) {
			Log.e(LOG, "Cannot create AudioTrack: " + t);
			stop();
			if (this.playerCallback != null)
				this.playerCallback.playerException(t);
		}

		while (!stopped) {
			// A block of zero samples, or a stop seen after waiting for one, ends the loop; the
			// block is still released.
			int nsamp = acquireSamples();

			if (stopped || nsamp == 0) {
				releaseSamples();
				break;
			}

			int nw;
			int ofs = 0;
			do {
				// A nonzero offset means the previous write accepted only part of the block.
				if (ofs != 0) {
					// this is useful when we play too fast and Audiotrack has
					// no buffer
					Log.d(LOG, "too fast for playback, sleeping...");

					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						/* ignore */
					}
				}

				nw = audiotrack
						.write(this.lsamples, ofs, nsamp);
				if (nw < 0) {
					Log.e(LOG, "error in playback feed: " + nw);
					stopped = true;
					break;
				}

				this.writtenTotal += nw;

				// writtenTotal counts samples over all channels while the playback head counts
				// frames, hence the multiply by channels. Example: stereo with 10000 samples
				// written and the head at 3000 leaves 4000 samples, 8000 bytes, unplayed; with an
				// 8000-byte buffer the track starts.
				int playbackBufferStoredSamplesCount = writtenTotal
						- (audiotrack.getPlaybackHeadPosition() * channels);
				if (!stopped && !isPlaying) {

					if (playbackBufferStoredSamplesCount * 2
							/* * bytesPerSample */>= bufferSizeInBytes) {
						// start playback once the buffered bytes reach
						// bufferSizeInBytes

						Log.d(LOG,
								"start of AudioTrack - buffered "
										+ playbackBufferStoredSamplesCount
										+ " samples");
						audiotrack.play();
						isPlaying = true;
					} else {
						Log.d(LOG,
								"start buffer not filled enough - AudioTrack not started yet");
					}
				}

				ofs += nw;
				nsamp -= nw;
			} while (nsamp > 0 && !stopped);

			releaseSamples();
		}

		// At end of stream, let the queued audio finish, starting the track if the stream ended
		// before the start buffer was filled.
		if (!stopped && this.stoppedByEOF) {
			if (!isPlaying) {
				audiotrack.play();
				isPlaying = true;
			}
			waitForLastTone();
		}

		if (isPlaying) {
			audiotrack.pause();
		}

		if (audiotrack != null) {
			audiotrack.flush();
			audiotrack.release();
		}

		this.stopped = true;

		Log.d(LOG, "run() stopped.");
	}
}
