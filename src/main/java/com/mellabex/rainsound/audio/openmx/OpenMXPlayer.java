/*
 * Decodes the first track of a raw resource or file path with MediaExtractor and MediaCodec on a
 * worker thread and writes the PCM into a streaming AudioTrack. start() spawns a thread running
 * run(), which calls playLoop() and then frees the codec, track and extractor. stop() only sets a
 * volatile flag that the loop polls, so the thread ends by itself shortly afterwards. Listener
 * callbacks are posted to a Handler created with the player, so they run on that Handler's thread
 * rather than the decoder thread. Looping rewinds the extractor and flushes the codec at end of
 * stream.
 */
package com.mellabex.rainsound.audio.openmx;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

public class OpenMXPlayer implements Runnable {

	public final String tag = "OpenMXPlayer";
	private Context context;
	/**
	 * -1 means no resource is set, and playLoop then reads from path if one is set.
	 */
	private int rawResId = -1;
	private OpenMXListener listener = null;
	int bitrate = 0;
	int channels = 0;
	long durationUs = 0;
	/**
	 * Bound to the Looper of the thread that constructs the player, which is where every listener
	 * callback runs.
	 */
	Handler handler = new Handler();
	/**
	 * A start offset in microseconds, applied once when decoding begins and then cleared. stop()
	 * also zeroes it.
	 */
	long seekPosition = 0;
	long sampleTime;
	private AudioTrack audioTrack;
	private MediaCodec codec;
	private MediaExtractor extractor;
	private boolean looping = false;
	private PowerManager.WakeLock wakeLock = null;
	String mime = null;
	int sampleRate = 0;
	private String path = null;
	private PlayerState state = new PlayerState();
	/**
	 * Volatile so the decode thread sees a stop() made from another thread.
	 */
	private volatile boolean stopped = false;
	private Thread worker;
	float volume = 1.0f;

	public void setListener(OpenMXListener listener) {
		this.listener = listener;
	}

	public void setResource(Context context, int rawResId) {
		this.context = context;
		this.rawResId = rawResId;
	}

	public OpenMXPlayer(OpenMXListener listener) {
		setListener(listener);
	}

	/**
	 * The wake lock is taken on every call, but a decode thread starts only when none runs. One
	 * still ending after stop() is waited for, so two threads never share the codec.
	 */
	public void start() {
		if (stopped && worker != null) {
			try {
				worker.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		holdWakeLock(true);
		if (worker != null && worker.isAlive())
			return;
		// The flag is cleared before the new thread starts, or its loop would exit at once.
		stopped = false;
		worker = new Thread(this);
		worker.start();
	}

	public void stop() {
		// Does not wait for the thread. The worker frees its own resources when the loop notices
		// the flag.
		holdWakeLock(false);
		stopped = true;
		seekPosition = 0;
	}

	class PreparedNotifier implements Runnable {

		@Override
		public void run() {
			listener.onPrepared();
		}
	}

	class CompletionNotifier implements Runnable {

		@Override
		public void run() {
			listener.onFinished();
		}
	}

	class TrackInfoNotifier implements Runnable {

		@Override
		public void run() {
			listener.onTrackInfo(mime, sampleRate, channels, durationUs);
		}
	}

	/**
	 * Codes posted to the listener are 100 for a source read failure, 101 for a non-audio track,
	 * 102 when no decoder is created, and 104 for an exception escaping playLoop.
	 */
	class ErrorNotifier implements Runnable {

		@Override
		public void run() {
			int ERROR_CREATE_DECODER = 102;
			listener.onError(ERROR_CREATE_DECODER, null);
		}
	}

	class UnsupportedNotifier implements Runnable {

		@Override
		public void run() {
			int ERROR_UNSUPPORTED = 101;
			listener.onError(ERROR_UNSUPPORTED, null);
		}
	}

	@Override
	public void run() {
		try {
			playLoop();
			// playLoop's own exception path does not call cleanup, so run does. cleanup skips
			// fields already nulled, so a second call is harmless.
			holdWakeLock(false);
			cleanup();
		} catch (final Exception ex) {
			ex.printStackTrace();
			final String message = ex.getMessage();
			if (listener != null) {
				handler.post(new Runnable() {
					public void run() {
						int ERROR_EXCEPTION = 104;
						listener.onError(ERROR_EXCEPTION, message);
					}
				});
			}
			holdWakeLock(false);
			cleanup();
		} catch (Throwable t) {
			holdWakeLock(false);
			cleanup();
		}
	}

	private void playLoop() {
		// Counts loop passes since the last non-empty output. After 15 such passes in a row the
		// loop ends; each pass can wait up to 1 ms on each dequeue.
		int noPutputCounter = 0;
		android.os.Process
				.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		extractor = new MediaExtractor();
		try {
			if (rawResId != -1) {
				AssetFileDescriptor afd = context.getResources()
						.openRawResourceFd(rawResId);
				extractor.setDataSource(afd.getFileDescriptor(),
						afd.getStartOffset(), afd.getDeclaredLength());
				// The descriptor is closed once the extractor has been given it.
				afd.close();
			} else if (path != null) {
				extractor.setDataSource(path);
			}
			MediaFormat format = null;
			// Failures here are only logged. If just the bit rate key is missing, format, mime,
			// rate and channels are already set, so playback continues with a bitrate of 0.
			try {
				format = extractor.getTrackFormat(0);
				mime = format.getString(MediaFormat.KEY_MIME);
				sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
				channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
				durationUs = format.getLong(MediaFormat.KEY_DURATION);
				bitrate = format.getInteger(MediaFormat.KEY_BIT_RATE);
			} catch (Exception ex) {
				Log.e(tag, "Reading format parameters exception:" + ex.getMessage());
			}
			Log.d(tag, "Track info: mime:" + mime + " sampleRate:" + sampleRate
					+ " channels:" + channels + " bitrate:" + bitrate
					+ " duration:" + durationUs);

			if (format == null || !mime.startsWith("audio/")) {
				if (listener != null) {
					handler.post(new UnsupportedNotifier());
				}
				return;
			}
			try {
				// An IOException is only printed. codec then stays null, and the check below
				// reports error 102.
				codec = MediaCodec.createDecoderByType(mime);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (codec == null) {
				if (listener != null) {
					handler.post(new ErrorNotifier());
				}
				return;
			}

			if (listener != null) {
				handler.post(new TrackInfoNotifier());
			}

			codec.configure(format, null, null, 0);
			codec.start();
			ByteBuffer[] codecInputBuffers = codec.getInputBuffers();
			ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();

			int channelCfg = 0;
			// Exactly one channel gives mono. Any other count, including 0 from a failed read,
			// gives stereo.
			if (channels == 1) {
				channelCfg = AudioFormat.CHANNEL_OUT_MONO;
			} else {
				channelCfg = AudioFormat.CHANNEL_OUT_STEREO;
			}
			int audiotrackBufferSize = AudioTrack.getMinBufferSize(sampleRate,
					channelCfg, AudioFormat.ENCODING_PCM_16BIT);

			// audioTrack create
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
					channelCfg, AudioFormat.ENCODING_PCM_16BIT, audiotrackBufferSize,
					AudioTrack.MODE_STREAM);
			// Applies any volume set before the track existed.
			audioTrack.setStereoVolume(volume, volume);
			audioTrack.play();

			extractor.selectTrack(0);
			// start decode loop
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			int TIMEOUT_US = 1000;
			boolean isEOS = false;
			boolean sawInputEOS = false;
			// Seeks to the nearest sync sample, so playback can start slightly off the requested
			// time.
			if (seekPosition > 0) {
				extractor.seekTo(seekPosition, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
				seekPosition = 0;
			}
			state.setState(PlayerState.PLAYING);
			// The loop ends at output end of stream, after 15 passes without output, or on stop().
			while (!isEOS && noPutputCounter < 15 && !stopped) {
				noPutputCounter++;
				if (!sawInputEOS) {
					int inputBufIndex = codec.dequeueInputBuffer(TIMEOUT_US);
					int sampleSize = 0;
					if (inputBufIndex >= 0) {
						ByteBuffer inputBuf = codecInputBuffers[inputBufIndex];
						sampleSize = extractor.readSampleData(inputBuf, 0);
						// A negative size marks the end of input. An empty buffer flagged
						// END_OF_STREAM is queued so the codec drains.
						if (sampleSize < 0) {
							Log.d(tag, "saw input EOS. Stopping playback");
							sawInputEOS = true;
							sampleSize = 0;
						} else {
							sampleTime = extractor.getSampleTime();
							// Example: sampleTime 2,500,000 us of durationUs 10,000,000 gives 25.
							// Positions are reported in ms, taken when the sample is read.
							final int percent = durationUs == 0 ? 0
									: (int) (sampleTime * 100 / durationUs);
							final long positionMs = sampleTime / 1000, lengthMs = durationUs / 1000;
							if (listener != null) {
								handler.post(new Runnable() {
									public void run() {
										listener.onProgress(percent, positionMs, lengthMs);
									}
								});
							}
						}
						codec.queueInputBuffer(inputBufIndex, 0, sampleSize,
								sampleTime, sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);

						if (!sawInputEOS) {
							extractor.advance();
						}
					} else {
						Log.e(tag, "inputBufIndex " + inputBufIndex);
					}
				}

				int outputBufIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US);
				if (outputBufIndex >= 0) {
					// Only non-empty output resets the counter, so a run of empty buffers still
					// ends the loop.
					if (info.size > 0) {
						noPutputCounter = 0;
					}

					ByteBuffer outBuf = codecOutputBuffers[outputBufIndex];
					final byte[] chunk = new byte[info.size];
					outBuf.get(chunk);
					outBuf.clear();
					if (chunk.length > 0) {
						// In MODE_STREAM this write blocks until the data is queued, which paces
						// decoding to playback speed.
						audioTrack.write(chunk, 0, chunk.length);
					}
					codec.releaseOutputBuffer(outputBufIndex, false);
					if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
						Log.d(tag, "saw output EOS.");
						isEOS = true;
					}

				} else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
					codecOutputBuffers = codec.getOutputBuffers();
					Log.d(tag, "output buffers have changed.");

				} else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					Log.d(tag,
							"output format has changed to "
									+ codec.getOutputFormat());
				} else {
					Log.d(tag, "dequeueOutputBuffer returned " + outputBufIndex);
				}

				// Rewinds and resets the flags so decoding continues. When looping, the loop ends
				// only on stop() or the output counter.
				if (looping && isEOS) {
					extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
					codec.flush();
					Log.d(tag, "reached EOS, looping");
					noPutputCounter = 0;
					sawInputEOS = false;
					isEOS = false;
				}
			}

			Log.d(tag, "stopping...");

			cleanup();

			// Completion is reported only when playback ended by itself, not through stop().
			if (!stopped && listener != null) {
				handler.post(new CompletionNotifier());
			}

			state.setState(PlayerState.STOPPED);
			// Marks the thread finished so isPlaying returns false and the next start() joins this
			// thread before spawning another.
			stopped = true;

			if (noPutputCounter > 15) {
				Log.d(tag, "noPutputCounter overflow, error:103");
			}

			if (listener != null) {
				handler.post(new PreparedNotifier());
			}
			return;
		} catch (final Exception ex) {
			Log.e(tag, "exception:" + ex.getMessage());
			state.setState(PlayerState.STOPPED);
			final String message = ex.getMessage();
			if (listener != null) {
				handler.post(new Runnable() {
					public void run() {
						int ERROR_READ_SOURCE = 100;
						listener.onError(ERROR_READ_SOURCE, message);
					}
				});
			}
		}
	}

	/**
	 * Each release has its own try so one failure does not skip the rest. A field is nulled only
	 * when its release succeeds, and the track info is reset for the next run.
	 */
	private void cleanup() {
		if (codec != null) {
			try {
				codec.stop();
				codec.release();
				codec = null;
			} catch (Exception err) {
				err.printStackTrace();
			}
		}
		if (audioTrack != null) {
			try {
				audioTrack.flush();
				audioTrack.release();
				audioTrack = null;
			} catch (Exception err) {
				err.printStackTrace();
			}
		}
		if (extractor != null) {
			try {
				extractor.release();
				extractor = null;
			} catch (Exception err) {
				err.printStackTrace();
			}
		}
		durationUs = 0;
		mime = null;
		sampleRate = 0;
		channels = 0;
		bitrate = 0;
		sampleTime = 0;
		durationUs = 0;
	}

	/**
	 * Does nothing without a lock. The lock is not reference-counted, so one release frees it
	 * however often it was acquired.
	 */
	private void holdWakeLock(boolean hold) {
		if (wakeLock == null) {
			return;
		}
		if (hold && !wakeLock.isHeld()) {
			wakeLock.acquire();
		} else if (!hold && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	/**
	 * Replaces the lock with one built from the given flags plus ON_AFTER_RELEASE, and re-acquires
	 * it if the old lock was held.
	 */
	public void initWakeLock(Context context,
			int flags) {
		boolean hld = false;
		if (wakeLock != null) {
			if (wakeLock.isHeld()) {
				hld = true;
				wakeLock.release();
			}
			wakeLock = null;
		}
		PowerManager pm = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(flags
				| PowerManager.ON_AFTER_RELEASE, OpenMXPlayer.class.getName());
		wakeLock.setReferenceCounted(false);
		if (hld) {
			wakeLock.acquire();
		}
		return;
	}

	/**
	 * Requires both the PLAYING state and no stop request, so it turns false as soon as stop() is
	 * called, even while the thread is still finishing.
	 */
	public boolean isPlaying() {
		return state.isPlaying() && !stopped;
	}

	public void setLooping(boolean loop) {
		this.looping = loop;
	}

	public void setVolume(float v) {
		// Read into a local because the decode thread may null the field during cleanup.
		AudioTrack track = audioTrack;
		if (track != null) {
			try {
				track.setStereoVolume(v, v);
			} catch (IllegalStateException ex) {
				ex.printStackTrace();
			}
		}
		// Stored so the next AudioTrack starts at this volume.
		volume = v;
	}
}
