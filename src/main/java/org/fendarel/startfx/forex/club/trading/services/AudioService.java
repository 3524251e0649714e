/*
 * Plays short sounds from the app's assets as a started Android service. The static play helpers
 * send an Intent naming either an audio type or an asset path. onStartCommand stops any current
 * sound, resolves the path, and starts asynchronous preparation, and onPrepared then starts
 * playback. When a sound completes or fails the service stops itself, and onDestroy releases the
 * one MediaPlayer created in onCreate.
 */
package org.fendarel.startfx.forex.club.trading.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

import org.fendarel.startfx.forex.club.trading.data.AudioPreferences;

public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    /**
     * Compared with equals in onStartCommand. Both play helpers set the action from these
     * constants, so the exact string on each side comes from the same place.
     */
    public static final String ACTION_PLAY_AUDIO_TYPE = " org.fendarel.startfx.forex.club.trading.action.PLAY";
    public static final String ACTION_PLAY_FILE = "org.fendarel.startfx.forex.club.trading.action.PLAY_FILE";

    public static final String AUDIO_TYPE = "audio_type";
    public static final String AUDIO_PATH = "audio_path";



    /**
     * One player is reused for every command. reset() in stopPlaying returns it to the idle state
     * so a new data source can be set.
     */
    MediaPlayer mMediaPlayer = null;

    @Override
    public void onCreate() {
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnPreparedListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String path = null;
        // Runs before anything else, so a new command cuts off any sound still playing and leaves
        // the player ready for setDataSource.
        stopPlaying();

        // Expects an intent with an action, as both play helpers always set one.
        if(intent.getAction().equals(ACTION_PLAY_AUDIO_TYPE)) {
            // Reads 0 when the extra is missing, and AudioType.fromInt decides what that maps to.
            AudioPreferences.AudioType audioType = AudioPreferences.AudioType.fromInt(intent.getIntExtra(AUDIO_TYPE,0));
            AudioPreferences prefs = AudioPreferences.get(this);
            path = prefs.getFilePathForAudioType(audioType);
        }
        else if(intent.getAction().equals(ACTION_PLAY_FILE)) {
            path = intent.getStringExtra(AUDIO_PATH);
        }

        // If the action is unknown or no path is found, nothing is played and the service keeps
        // running until something else stops it.
        if(path != null) {
            try {
                // The path is read as an asset inside the app package, not as a file on the
                // device.
                AssetFileDescriptor afd = getAssets().openFd(path);
                mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                mMediaPlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
                stopSelf();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        return START_STICKY_COMPATIBILITY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only through startService.
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        player.start();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // One sound per start command: finishing it ends the service, and onDestroy then releases
        // the player.
        stopSelf();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        stopPlaying();
        stopSelf();
        // Returning false makes MediaPlayer also call the completion listener, which calls
        // stopSelf again.
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMediaPlayer.release();
    }

    /**
     * Checks the sound-enabled preference before sending anything. The file-path overload below
     * does not check it.
     */
    public static void play(Context context, AudioPreferences.AudioType audioType) {
        AudioPreferences prefs = AudioPreferences.get(context);
        if(!prefs.getSoundEnabled()) {
            return;
        }

        Intent playSongIntent = new Intent(context, AudioService.class);
        playSongIntent.setAction(ACTION_PLAY_AUDIO_TYPE);
        // Sends the enum's ordinal, which the service turns back into a type with
        // AudioType.fromInt.
        playSongIntent.putExtra(AudioService.AUDIO_TYPE, audioType.ordinal());
        context.startService(playSongIntent);
    }

    public static void play(Context context, String filePath) {
        Intent playSongIntent = new Intent(context, AudioService.class);
        playSongIntent.setAction(ACTION_PLAY_FILE);
        playSongIntent.putExtra(AudioService.AUDIO_PATH, filePath);
        context.startService(playSongIntent);
    }


    private void stopPlaying() {
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }
        mMediaPlayer.reset();
    }

}
