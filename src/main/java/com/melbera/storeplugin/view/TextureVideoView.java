/*
 * Plays one video file on a TextureView through a MediaPlayer that exists only while the surface
 * is available and playback is wanted. play() records the request in playWhenReady, and whichever
 * of play() and onSurfaceTextureAvailable runs second calls start(). start() prepares the player
 * asynchronously; once it is prepared, it sets the view's transform from ScaleManager and begins
 * playback. stop() and surface destruction release the player, so a later play() builds a new one.
 */
package com.melbera.storeplugin.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

/**
 * Plays one video file on a TextureView. play() before the surface exists starts playback once it
 * is available.
 */
public class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {
    private MediaPlayer mediaPlayer;
    private String videoFilePath;
    private ScaleManager.ScaleType scaleType = ScaleManager.ScaleType.CENTER_CROP;
    private boolean looping;
    /**
     * Set by play() and cleared by stop(); lets onSurfaceTextureAvailable begin playback that was
     * requested before the surface existed.
     */
    private boolean playWhenReady;
    private Surface surface;

    public TextureVideoView(Context context) {
        this(context, null);
    }

    public TextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setVideoFilePath(String path) {
        videoFilePath = path;
    }

    public void setScaleType(ScaleManager.ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public void setPlayLooping(boolean looping) {
        this.looping = looping;
    }

    public void play() {
        playWhenReady = true;
        // The mediaPlayer check keeps a second play() from creating another player while one is
        // preparing or playing.
        if (surface != null && mediaPlayer == null) {
            start();
        }
    }

    /**
     * Safe to call when nothing plays.
     */
    public void stop() {
        playWhenReady = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void start() {
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(videoFilePath);
            mediaPlayer.setSurface(surface);
            mediaPlayer.setLooping(looping);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // The video size is only known once prepared, so the transform is set here,
                    // using the view's size at that moment.
                    setTransform(ScaleManager.getScaleMatrix(scaleType, getWidth(), getHeight(),
                            mp.getVideoWidth(), mp.getVideoHeight()));
                    mp.start();
                }
            });
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            // stop() also clears playWhenReady, so a later surface does not retry the failed file
            // until play() is called again.
            stop();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        surface = new Surface(surfaceTexture);
        if (playWhenReady) {
            start();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // The player renders into this surface, so it is released first; returning true lets
        // TextureView release the SurfaceTexture itself.
        stop();
        surface.release();
        surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
