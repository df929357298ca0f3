/*
 * Drives a single MediaPlayer, kept in a field, from action strings. Play copies the named file
 * out of the environment's directory with Files.copyToSD, releases any current player, then
 * builds, prepares and starts a new one. Stop releases the player and clears the field; pause only
 * pauses it, so a later play or stop still finds it.
 */
package com.evdarix.ml451.core.widget.engine.functions.media;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.evdarix.ml451.core.additions.Files;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class AudioDynamicFunction extends DynamicFunction {

    private MediaPlayer mAudioPlayer;

    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
        // The second argument, read only by "play", is a path under env.directoryPath. Unknown
        // actions do nothing, and the result is always null.
        String action = (String) arguments.get(0);
        String filePath = arguments.size() > 1 ? (String) arguments.get(1) : null;

        if (action.equals("play")) {
            this.playAudio(env, filePath);
        }
        else if (action.equals("stop")) {
            this.stopAudio();
        }
        else if (action.equals("pause")) {
            this.pauseAudio();
        }

        return null;
    }

    public void playAudio(InstructionsEngineEnvironment env, String path) {
        int len = path.split("/").length;
        // The last path segment becomes the name of the copy, so "sounds/click.mp3" is copied as
        // "click.mp3".
        String name = path.split("/")[len - 1];
        String absolutVideoPath = Files.copyToSD(env.directoryPath + "/" + path, name);

        // Stopping first releases the previous player, so the field is null below and each play
        // gets a new player.
        stopAudio();

        if (mAudioPlayer == null) {
            mAudioPlayer = new MediaPlayer();
        }

        try {
            mAudioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mAudioPlayer.setDataSource(absolutVideoPath);
            // prepare runs synchronously, so the call blocks until the source is ready; setup
            // errors are caught and ignored, and the method returns without playing.
            mAudioPlayer.prepare();
            mAudioPlayer.start();
        } catch (IllegalArgumentException | IllegalStateException | IOException e) {

        }
    }

    public void stopAudio() {
        if (mAudioPlayer != null) {
            mAudioPlayer.stop();
            mAudioPlayer.release();
            mAudioPlayer = null;
        }
    }

    public void pauseAudio() {
        if (mAudioPlayer != null) {
            mAudioPlayer.pause();
        }
    }
}
