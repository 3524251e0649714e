package org.fendarel.startfx.forex.club.trading.services;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.media.MediaPlayer;

import org.fendarel.startfx.forex.club.trading.app.FXRobolectricTestRunner;
import org.fendarel.startfx.forex.club.trading.app.ShadowServiceHost;
import org.fendarel.startfx.forex.club.trading.app.StubSession;
import org.fendarel.startfx.forex.club.trading.data.AudioPreferences;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The app's sounds: AudioService plays the file chosen for a sound type, and only while sounds
 * are on.
 */
@RunWith(FXRobolectricTestRunner.class)
@Config(shadows = ShadowServiceHost.class)
public class AudioServiceTest {

    @Test
    public void soundOfATypePlaysOnlyWhenSoundsAreOn() {
        final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // Records the shadow of every MediaPlayer created from here on. It must be set before
        // play, or the service's player goes unseen.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
        Context context = RuntimeEnvironment.getApplication();
        AudioPreferences preferences = AudioPreferences.get(context);

        preferences.saveSoundEnabled(false);
        AudioService.play(context, AudioPreferences.AudioType.START_WORK);
        // Gives the service time to start if it were going to. With sounds off, none may be
        // running.
        StubSession.idleFor(100);
        Assert.assertNull(ShadowServiceHost.getService(AudioService.class));

        preferences.saveSoundEnabled(true);
        AudioService.play(context, AudioPreferences.AudioType.START_WORK);
        // Exactly one player: the call made while sounds were off created none.
        StubSession.waitFor("the sound", () -> players.size() == 1
                && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
        // Either end counts: the sound played to its end, or the service stopped the player.
        StubSession.waitFor("the end of the sound", () -> players.get(0).getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED
                || players.get(0).getState() == ShadowMediaPlayer.State.STOPPED);
    }

}
