/*
 * Builds an ExoPlayer HLS MediaSource for a URI. Data is fetched through a
 * DefaultDataSourceFactory that uses the user agent "exoplayer".
 */
package com.calldorado.sdk.framework;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

final class HlsMediaSourceFactory {

    @NonNull
    static MediaSource createHlsSource(@NonNull Context context, @NonNull Uri videoUriToPlay, boolean needs212Api) {
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, "exoplayer");
        HlsMediaSource.Factory hlsFactory = new HlsMediaSource.Factory(dataSourceFactory);
        // Whichever value needs212Api has, the same createMediaSource call on a MediaItem built
        // from the URI is made.
        if (!needs212Api) {
            return hlsFactory.createMediaSource(MediaItem.fromUri(videoUriToPlay));
        }
        return hlsFactory.createMediaSource(MediaItem.fromUri(videoUriToPlay));
    }
}
