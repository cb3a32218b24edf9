package com.calldorado.sdk.framework;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.SystemClock;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.util.Collections;
import java.util.Locale;

/**
 * An implementation of QoSVideoPlayer based on the Android MediaPlayer class.
 * It is intended to stream MP4 video directly from the web.
 */
class VideoTestPlayer extends QoSVideoPlayer implements
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener{

	private static final int TYPE_NONE = 0;
	private static final int TYPE_MEDIA = 1;
	private static final int TYPE_NETWORK = 2;

	private static final int ERROR_NONE = 0;
	private static final int ERROR_NETWORK = 1;
	private static final int ERROR_CODEC = 2;
	private static final int ERROR_TIMEOUT = 3;
	private static final int ERROR_DECODER = 4;
	private static final int ERROR_UNKNOWN = 5;

	private MediaPlayer player = null;
	private final String videoUrl;
	private final String configString;

	private int firstFrameDelay = QosDefaults.getMinSentinel();
	private double bitrate = QosDefaults.getMinSentinel();
	private int prepareTime = QosDefaults.getMinSentinel();
	private int bufferCount = QosDefaults.getMinSentinel();
	private int renderDelay = QosDefaults.getMinSentinel();
	private long errorTimestamp = QosDefaults.getHalfMinSentinel();
	private int errorWhatType = QosDefaults.getHalfMinSentinel();
	private int errorExtraType = QosDefaults.getHalfMinSentinel();
	private String hostName = QosDefaults.getHalfMinSentinelText();
	private String hostAddress = QosDefaults.getHalfMinSentinelText();

	/**
	 * Polls playback every 500 ms while the detector is active. Returning without reposting is
	 * what ends the loop, so clearing stallDetectorActive or nulling player stops it.
	 */
	private Runnable stallDetector = new Runnable(){
		private boolean stallReported = false;
		
		@Override
		public void run() {
			if (player == null || !stallDetectorActive) return;
			try {
				int cp = player.getCurrentPosition();
				// Runs once, at the first non-zero position. Now minus position estimates when
				// playback began. Example: bufferTimeB 10000, check at 10800 with position 500
				// gives diff 10300 and delay 300 ms, which replaces firstFrameDelay only if
				// larger.
				if (!stallReported && cp != 0) {
					stallReported = true;
						long diff = SystemClock.elapsedRealtime() - cp;
						long startTime = UtilityFunctions.toEpochSeconds((System.currentTimeMillis() - cp));
						long delay = diff - bufferTimeB;
						
						if (delay > firstFrameDelay) {
							firstFrameDelay = (int) delay;
						}
						
						if (startTime > playbackStartTimestamp) {
							playbackStartTimestamp = startTime;
						}
				}
					
				// checkStall runs before lastPosition is updated, so it compares against the
				// previous sample.
				checkStall(cp);
				lastPosition = cp;
				stallHandler.postDelayed(this, 500);
			} catch (Exception e) {
				// Any failure stops polling rather than reposting a failing check.
				stopStallDetector(stallDetector);
				LogManager.log(LogLevel.WARNING.code, "TTQoSVideoPlayer", "Ex in stall detector.", e);
			}
		}
	};

	/**
	 * A simple value class used to store an event of a stall.
	 */
	private static class StallEvent {
		private final long timestamp;
		private final int duration;

		StallEvent(long timestamp, int duration) {
			this.timestamp = timestamp;
			this.duration = duration;
		}
		@Override
		public String toString() {
			return String.format(Locale.ENGLISH, "[%d,%d]", timestamp, duration);
		}
	}

	VideoTestPlayer(Context context, String videoUrl,
					VideoTestConfig config, PlayerListener listener) {
		super(context, config, listener);
		this.videoUrl = videoUrl;
		// Kept for the configString field of getPlayerName.
		this.configString = config.getIdentifier();
	}

	/**
	 * Helper function to translate the what error
	 */
	private int mapErrorWhat(int whatError) {
		switch (whatError) {
		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			return ERROR_NETWORK;
		case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
			return ERROR_CODEC;
		}
		return ERROR_NONE;
	}

	/**
	 * Helper function to translate the extra error
	 */	
	private int mapErrorExtra(int extraError) {
		// Returns the raw codes 1 to 5 shared with the ERROR_* constants. Extras not listed give
		// ERROR_NONE (0).
		switch (extraError) {
		case Integer.MIN_VALUE:
			return 5;
		case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
			return 4;
		case MediaPlayer.MEDIA_ERROR_MALFORMED:
			return 2;
		case MediaPlayer.MEDIA_ERROR_IO: 
			return 1;
		case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
			return 3;
		}
		return ERROR_NONE;
	}
	
	/**
	 * Helper function to get the host name and address of a remote host from
	 * the video URL.  This is used to collect
	 * a host name for the video test.
	 */
	private boolean resolveHost(String videoUrl) {
		// Blocking DNS lookup. hostAddress and hostName change only when the lookup succeeds, so
		// on failure both keep their sentinel text.
		try {
			URL url = new URL(videoUrl);
			InetAddress host = InetAddress.getByName(url.getHost());
			hostAddress = host.getHostAddress();
			hostName = host.getHostName();
			return true;
		} catch (Exception e) {
			LogManager.log(LogLevel.WARNING.code, "TTQoSVideoPlayer", "Cannot get host for video test.", e);
		}
		return false;
	}
	
	/**
	 * Shut down the test.
	 */
	@Override
	void stopPlayback() {
		LogManager.log(LogLevel.DEBUG.code, "TTQoSVideoPlayer", "Video test shut down - " + state, null);
		// The flag is cleared before stop() so the detector's next run exits instead of reading a
		// stopped player.
		if (player != null && stallDetectorActive) {
			stallDetectorActive = false;
			player.stop();
		}
		// Always runs, even with no player, so the listener still gets a final status.
		onCompletion(player);
	}

	/** 
	 * Start the test.
	 */
	@Override
	void startPlayback() {
		try {
			player = new MediaPlayer();
			player.setVolume(0, 0); // mute the video

			// Listeners are registered before prepareAsync so no prepare or error callback is
			// missed.
			player.setOnPreparedListener(this);
			player.setOnVideoSizeChangedListener(this);
			player.setOnBufferingUpdateListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
			player.setOnInfoListener(this);
			if (!resolveHost(videoUrl)) {
				listener.onEvent(TestStatus.DNS_ERROR.getCode());
				return;
			}
			// The byte count and start time are taken before setDataSource, so prepareTime and the
			// byte delta include connection setup.
			startBytes = Measurement.getTrafficBytes(true, trafficTag, appUid);
			bufferTimeA = SystemClock.elapsedRealtime();
			player.setDataSource(videoUrl);
			// onError sets errorOccurred, and then preparation is skipped.
			if (!errorOccurred) {
				player.prepareAsync();
			}
		} catch (IOException e) {
			LogManager.log(LogLevel.WARNING.code, "TTQoSVideoPlayer", "VideoTest Init Error - Network not available", e);
			listener.onEvent(TestStatus.UNABLE_TO_START.getCode());
		} catch (java.lang.IllegalStateException e) {
			LogManager.log(LogLevel.WARNING.code, "TTQoSVideoPlayer", "VideoTest Init Error - IllegalState", e);	
			listener.onEvent(TestStatus.MEDIA_INVALID_STATE.getCode());
		} catch (Exception e) {
			LogManager.log(LogLevel.ERROR.code, "TTQoSVideoPlayer", "VideoTest Init Error", e);
			listener.onEvent(TestStatus.ERROR.getCode());
		}
	}

	/**
	 * On prepared.
	 */
	@Override
	public void onPrepared(MediaPlayer arg0) {
		// Time from setDataSource to prepared.
		prepareTime = (int)(SystemClock.elapsedRealtime() - bufferTimeA);
		
		// Guards against a second prepare restarting the detector and timers.
		if (!stallDetectorActive) {
			durationMs = player.getDuration();
			startStallDetector(stallDetector);
			bufferTimeB = SystemClock.elapsedRealtime();
			player.start();
			long elapsed = SystemClock.elapsedRealtime();
			bufferTimeC = elapsed;
			// Only spans the start() call. RENDERING_START or the stall detector later replaces
			// it.
			firstFrameDelay = (int)(elapsed - bufferTimeB);				
			// A positive playbackStartTimestamp is what onCompletion treats as playback having started.
			playbackStartTimestamp = UtilityFunctions.toEpochSeconds(System.currentTimeMillis());
			LogManager.log(LogLevel.DEBUG.code, "TTQoSVideoPlayer", "Video Playback STARTED", null);
		}
	}

	/**
	 * On buffering update.
	 */
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percentage) {
		// Only rising percentages count, so bufferCount counts increases, not callbacks.
		if (percentage > bufferedPercent) {
			LogManager.log(LogLevel.DEBUG.code, "TTQoSVideoPlayer", "BUFFERING UPDATE: " + percentage, null);
			bufferedPercent = percentage;
			endBytes = Measurement.getTrafficBytes(true, trafficTag, appUid);
			// The first update moves the counter off its sentinel before counting.
			if (bufferCount == QosDefaults.getMinSentinel()) {
				bufferCount = 0;
			}
			bufferCount++;
			
			if (percentage == 100) {
				// Moment the stream was fully buffered. onCompletion uses it for renderDelay.
				totalStallTime = SystemClock.elapsedRealtime();
			}
		}
	}

	/**
	 * On video size changed.
	 */
	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		LogManager.log(LogLevel.DEBUG.code, "TTQoSVideoPlayer", "onVideoSizeChanged " + width + ", " + height, null);
		
		// A zero size means unknown and is stored as the sentinel.
		if (width == 0) {
			videoWidth = QosDefaults.getMinSentinel();
		}
		else {
			videoWidth = width;
		}
		
		if (height == 0) {
			videoHeight = QosDefaults.getMinSentinel();
		}
		else {
			videoHeight = height;
		}
	}

	/**
	 * On info.
	 */
	@Override
	public boolean onInfo(MediaPlayer arg0, int arg1, int arg2) {
		long elapsedRealtime = SystemClock.elapsedRealtime();
		long currentTimeMillis = System.currentTimeMillis();
		LogManager.log(LogLevel.DEBUG.code, "TTQoSVideoPlayer", "ON INFO - " + arg1 + " " + arg2, null);

		switch (arg1) {
		case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			// Opens a stall only if none is open. Wall-clock time stamps the event and monotonic
			// time measures it.
			if (player.getCurrentPosition() >= 0 && !playing) {
				playing = true;
				stallStartTime = currentTimeMillis;
				startupTime = elapsedRealtime;
				LogManager.log(LogLevel.DEBUG.code, "TTQoSVideoPlayer", "START BUFFERING", null);
			}
			return true;
		case MediaPlayer.MEDIA_INFO_BUFFERING_END:
			if (playing) {
				// Duration is monotonic. Example: start 5000, end 6200 gives 1200 ms.
				StallEvent event = new StallEvent(UtilityFunctions.toEpochSeconds(stallStartTime), (int)(elapsedRealtime - startupTime));
				startupTime = 0;
				stallStartTime = QosDefaults.getHalfMinSentinel();
				eventList.add(event);
				LogManager.log(LogLevel.DEBUG.code, "TTQoSVideoPlayer", "STARTING PLAYBACK AFTER BUFFER UNDERRUN: " + event.toString(), null);
				playing = false;
			}
			return true;
		case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
			// Only after player.start(). Replaces the provisional first-frame delay with the real
			// render time.
			if (bufferTimeB > 0) {
				bufferTimeC = elapsedRealtime;
				playbackStartTimestamp = UtilityFunctions.toEpochSeconds(currentTimeMillis);
				firstFrameDelay = (int)(bufferTimeC - bufferTimeB);
				LogManager.log(LogLevel.DEBUG.code, "TTQoSVideoPlayer", "FIRST FRAME UPDATED - RENDERING_START", null);
			}
			return true;
		}
		return false;
	}

	/**
	 * On error.
	 */
	@Override
	public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
		// Blocks any later prepareAsync in startPlayback.
		errorOccurred = true;
		
		errorTimestamp = UtilityFunctions.toEpochSeconds(System.currentTimeMillis());
		errorWhatType = mapErrorWhat(arg1);
		errorExtraType = mapErrorExtra(arg2);
		state = TestStatus.ERROR.getCode();
		onCompletion(player);		
		// Returning true keeps MediaPlayer from calling onCompletion itself, so teardown runs only
		// once, via the call above.
		return true; // handled
	}

	/**
	 * On completion.
	 */
	@Override
	public void onCompletion(MediaPlayer arg0) {
		if (arg0 != null) {
			// Captured before teardown so release time is not counted.
			long elapsed = SystemClock.elapsedRealtime();
			stopStallDetector(stallDetector);

			LogManager.log(LogLevel.DEBUG.code, "TTQoSVideoPlayer", "ON COMPLETION", null);
			try {
				if (arg0.isPlaying()) {
					arg0.stop();
				}
				arg0.reset();
				arg0.release();
				player = null;
			} catch (Exception e) {
				// player is cleared even when stop or reset throws.
				player = null;
			}

			// Ends without notifying the listener.
			if (state == TestStatus.UNKNOWN_STATUS.getCode()) {
				LogManager.log(LogLevel.DEBUG.code, "TTQoSVideoPlayer", "RETURN ON UNKNOWN STATUS", null);
				return;
			}
			
			if (stallCount == QosDefaults.getMinSentinel()) {
				stallCount = 0;
			}
			
			if (playbackStartTimestamp > 0) {
				playbackDuration = (int)(elapsed - bufferTimeC);
				initialBufferInterval = prepareTime + firstFrameDelay;
								
				if (totalStallTime != QosDefaults.getMinSentinel()) {
					// Example: totalStallTime minus bufferTimeC of 3000 plus prepareTime 400 and
					// firstFrameDelay 100 gives 3500 ms.
					renderDelay = (int)((totalStallTime - bufferTimeC) + initialBufferInterval);
				}
					
				if (endBytes > 0 && startBytes > 0) {
					bytesTransferred = endBytes - startBytes;
				}			
				// Guards against division by zero and negatives. Bytes per ms times 8 gives
				// kbit/s. Example: 1,750,000 bytes over 3500 ms gives 4000.
				if (renderDelay > 0 && bytesTransferred > 0) {
					bitrate =  ((double) bytesTransferred / renderDelay) * 8;
				}
						
				// The metadata retriever may throw if connectivity changed during the test.
				try {
					// Metadata is fetched only after a normal end on mobile or Wi-Fi. It opens new
					// connections to the URL.
					if (state != TestStatus.VIDEO_CONNECTIVITY_CHANGE.getCode() 
							&& state != TestStatus.TIMEOUT.getCode() 
							&& state != TestStatus.ERROR.getCode()) {
						NetworkType networkSubType = ConnectionInformation.getConnectivityState(context);
						if (UtilityFunctions.isMobile(networkSubType) || UtilityFunctions.isWifi(networkSubType)) {
							// Extract video metadata
							MediaMetadataRetriever m = new MediaMetadataRetriever();
							m.setDataSource(videoUrl, Collections.<String, String>emptyMap());
							String bps = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
							if (bps != null) averageBitrate = Double.parseDouble(bps)/1000;  
							m.release();
						
							// Extract media data
							MediaExtractor e = new MediaExtractor();
							e.setDataSource(videoUrl);
							if (e.getTrackCount() > 0) { 
								// Only the first track is inspected.
								MediaFormat f = e.getTrackFormat(0);								
								if (f.containsKey(MediaFormat.KEY_MIME)) {
									mimeType = f.getString(MediaFormat.KEY_MIME);
								}
								
								// Stays at the sentinel below API 21, which is then passed to
								// getLevelName.
								int codecType = QosDefaults.getHalfMinSentinel();
								if (Build.VERSION.SDK_INT >= 21) {
									codecType = CodecUtil.getCodecType(mimeType);
									if (f.containsKey(MediaFormat.KEY_PROFILE)) {
										codecProfile = CodecUtil.getProfileName(codecType, f.getInteger(MediaFormat.KEY_PROFILE));
									}	
								}
								if (Build.VERSION.SDK_INT > 22) {
									if (f.containsKey(MediaFormat.KEY_LEVEL)) {
										codecLevel = CodecUtil.getLevelName(codecType, f.getInteger(MediaFormat.KEY_LEVEL));
									}	
								}
								if (f.containsKey(MediaFormat.KEY_FRAME_RATE)) {
									videoFrameRate = f.getInteger(MediaFormat.KEY_FRAME_RATE);
								}
								e.release();
						
								// Get the name of the decoder for this mime type
								if (Build.VERSION.SDK_INT > 17) { 
									MediaCodec mc = MediaCodec.createDecoderByType(mimeType);
									decoderName = mc.getName();
									mc.release();
								}
							}
						}
						else {
							if (state != TestStatus.TIMEOUT.getCode()) {
								state = TestStatus.CONNECTIVITY_ISSUE.getCode();
							}
						}
					}
				}
				catch (Exception e) {
					// Only a COMPLETED status is downgraded. An existing error status is kept.
					if (state == TestStatus.COMPLETED.getCode()) {
						state = TestStatus.UNABLE_TO_EXTRACT_METADATA.getCode();
					}
					LogManager.log(LogLevel.WARNING.code, "TTQoSVideoPlayer", "Connectivity Issue while extracting video info", e);
				}
			} else if (state != TestStatus.ERROR.getCode()) {
				state = TestStatus.UNABLE_TO_START.getCode();
			}
			// Total time since setDataSource, including teardown and metadata.
			testDuration = (int)(SystemClock.elapsedRealtime() - bufferTimeA);
		} else {
			if (state == TestStatus.UNKNOWN_STATUS.getCode()) {
				LogManager.log(LogLevel.DEBUG.code, "TTQoSVideoPlayer", "RETURN N UNKNOWN STATUS", null);
				return;
			}
			state = TestStatus.ERROR.getCode();
		}
		listener.onEvent(state);
	}

	/**
	 * Generates and returns a string describing all fields specific to this player.
	 * The string is as such, listing all fields in the following defined order, 
	 * enclosed by brackets and with no spaces between values, and commas delimiting
	 * each value:
	 * "[averageBitrate,
	 *		mimeType, 
	 *		videoWidth, 
	 *		videoHeight, 
	 *		decoderName, 
	 *		codecProfile, 
	 *		codecLevel, 
	 *		durationMs, 
	 *		link, 
	 *		type, 
	 *		videoFrameRate, 
	 *		configString,
	 *		cookie
	 * ]"
	 */
	@Override
	String getPlayerName() {
		String link = QosDefaults.getMinSentinelText();
		// Values containing '[', ',' or ']' would break the bracketed list, so they become the
		// sentinel.
		if (super.link != null && !super.link.matches(QosDefaults.BRACKET_PATTERN)) {
			link = super.link;
		}
		// A null cookie gives the half-min sentinel, while a cookie rejected for bracket or comma
		// characters gives the min sentinel.
		String cookie = QosDefaults.getHalfMinSentinelText();
		if (super.cookie != null) {
			cookie = QosDefaults.getMinSentinelText();
			if (!super.cookie.matches(QosDefaults.BRACKET_PATTERN)) {
				cookie = super.cookie;
			}
		}
		return String.format(Locale.ENGLISH, "[%f,%s,%d,%d,%s,%s,%s,%d,%s,%d,%d,%s,%s]", 
				averageBitrate,
				mimeType, 
				videoWidth,  
				videoHeight,
				decoderName,
				codecProfile,
				codecLevel,
				durationMs,
				link,
				type,
				videoFrameRate,
				configString,
				cookie);
	}

	/**
	 * Generate a string containing the host name and host address of the 
	 * configured remote host.
	 */
	String getHostInfo() {
		return UtilityFunctions.arrayToString(new String[]{hostName, hostAddress});
	}

	/**
	 * Return the delay in milliseconds of the first frame.
	 */
	int getFirstFrameDelay() {
		return firstFrameDelay;
	}

	/**
	 * Return the bitrate of the video as determined by the test.
	 * This is different from the average bitrate, which is read
	 * from the video metadata.  The bitrate returned here is
	 * computed from the number of bytes received during the test
	 * and the rendering delay.
	 */
	double getBitrate() {
		return bitrate;
	}
	
	/**
	 * Return the amount of time it took for the video player
	 * to be prepared after the data source was set.
	 */
	int getPrepareTime() {
		return prepareTime;
	}

	/**
	 * Return the buffer count.
	 */
	int getBufferCount() {
		return bufferCount;
	}

	/**
	 * Return the rendering delay
	 */
	int getRenderDelay() {
		return renderDelay;
	}

	/**
	 * Return the error summary for the video test.
	 * This is a string formatted in the format:
	 * [[timeOfError,whatError,extraError]]
	 * The '[[]]' surrounding the inner '[]' are significant and must
	 * be included in all error summaries.
	 * If there was no error, then it will simply return the empty array text.
	 */
	String getErrorSummary() {
		// No error is recorded only while all three still hold the half-min sentinel. onError
		// always replaces them with small codes.
		if (errorWhatType == errorTimestamp 
			&& errorWhatType == errorExtraType 
			&& errorWhatType == QosDefaults.getHalfMinSentinel()) {
			return QosDefaults.getEmptyArrayText();
		}
		return String.format(Locale.ENGLISH, "[[%d,%d,%d]]", 
											errorTimestamp,
											errorWhatType, 
											errorExtraType);
	}

	@Override
	boolean seekTo(long timeInMillis) {
		return false; // Cannot be supported in this implementation
	}
}
