package com.dravario.motarjim.network;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.v4.app.Fragment;

import java.io.File;

/**
 * Speaks a text aloud. It downloads the audio through SoundDownloaderBing, plays the file with
 * MediaPlayer, then releases the player and deletes the file. Playback raises the music stream to
 * its maximum volume. The Context comes from the fragment's activity and is read again at each
 * step. The listener must be set before play, because both the failure and completion paths call
 * it.
 */
public class SpeakBing {

    Fragment fragment;

    private static String API_URL = "http://api.microsofttranslator.com/v2/http.svc/speak";

    private String language;
    private String text;
    private OnSpeakListener listener;

    public SpeakBing(Fragment f) {
        fragment = f;
    }

    /**
     * getActivity returns null once the fragment is detached, so callers check for null before
     * using this.
     */
    public Context getContext() {
        return fragment.getActivity();
    }

    /**
     * The download runs in the background. Playback starts in the download's onComplete callback
     * on the UI thread.
     */
    public void play() {
        SoundDownloaderBing d = new SoundDownloaderBing(getContext());
        d.setLanguage(getLanguage());
        d.setText(getText());
        d.setListener(new OnSoundDownloadListener() {
            @Override
            public void onFail() {
                getListener().onFail();
            }

            @Override
            public void onComplete(File f) {
                // The screen may be gone by the time the sound arrives.
                if (getContext() != null)
                    playFile(f);
            }
        });
        d.execute();
    }

    /**
     * prepare runs synchronously on the calling thread. If the source cannot be set or prepared,
     * the player is released and the listener gets onFail.
     */
    public void playFile(final File f) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(f.getAbsolutePath());
            mediaPlayer.prepare();
        }catch (Exception e){
            mediaPlayer.release();
            getListener().onFail();
            return;
        }

        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // The music stream is set to its maximum before playback. Flags 0 means no volume UI is
        // shown.
        am.setStreamVolume(
                AudioManager.STREAM_MUSIC,
                am.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                0);

        // The player is released before the listener runs, and the audio file is deleted
        // afterwards. A failed delete is ignored.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
                getListener().onComplete();
                try {
                    f.delete();
                }catch (Exception e){}
            }
        });

        // Returning true marks the error as handled, so the completion listener does not also run
        // and release the player a second time.
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.release();
                getListener().onFail();
                return true;
            }
        });

        mediaPlayer.start();
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public OnSpeakListener getListener() {
        return listener;
    }

    public void setListener(OnSpeakListener listener) {
        this.listener = listener;
    }
}
