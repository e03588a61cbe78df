/*
 * Plays a tone through the shared AudioTrackManager and lets two sliders change its frequency and
 * amplitude. The play button sets the manager's play flag and starts a tone, and the stop button
 * clears the flag and calls destroyThread. Each slider move clears the flag, stores the new value,
 * calls playBee with both current values and sets the flag again. The last chosen values live in
 * fields, so any control plays with both. initManager only logs the contents of one asset folder.
 */
package com.norretro.skylabpro;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;

import com.norretro.audio.AudioTrackManager;

import java.io.IOException;
import java.util.Arrays;

public class AudioActivity extends AppCompatActivity {

    AudioTrackManager audioTrackManager;
    /**
     * Frequency slider progress is multiplied by this and divided by 100, so each progress step
     * adds 100 Hz.
     */
    private static final int FREQ = 10000;
    Button play,stop;
    SeekBar amplitude,frequency;
    /**
     * These are played until a slider moves; 0.2 equals amplitude progress 20 under the i / 100.0
     * mapping below.
     */
    int frequencyValue=600;
    float amplitudeValue=0.2f;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio);
        audioTrackManager = AudioTrackManager.getManager();
        intiView();
        initManager();
    }

    private void intiView() {
        play = findViewById(R.id.play);
        stop = findViewById(R.id.stop);
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is set before playBee, unlike the slider handlers, which set it after.
                audioTrackManager.setPlayFlag(true);
                audioTrackManager.playBee(frequencyValue, amplitudeValue);
            }
        });
        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                audioTrackManager.setPlayFlag(false);
                // Stop clears the flag and also calls destroyThread, whereas slider changes only
                // toggle the flag around playBee.
                audioTrackManager.destroyThread();
            }
        });

        amplitude = findViewById(R.id.amplitude);
        amplitude.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                // The flag is set back to true after playBee, so it ends up true even if stop had
                // been pressed earlier.
                audioTrackManager.setPlayFlag(false);//停止
                // Dividing by 100.0 keeps the fraction: progress 35 gives 0.35, where integer
                // division would give 0.
                amplitudeValue = (float) (i / 100.0);
                ALog.i("amplitudeValue=" + amplitudeValue);
                audioTrackManager.playBee(frequencyValue, amplitudeValue);
                audioTrackManager.setPlayFlag(true);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        frequency = findViewById(R.id.frequency);
        frequency.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                // Same order as the amplitude slider: stop, update the value, replay, then set the
                // flag again.
                audioTrackManager.setPlayFlag(false);//停止
                // Integer math, so progress 6 gives 10000*6/100 = 600 Hz; the bar starts at 1, 100 Hz.
                frequencyValue = FREQ * i / 100;
                ALog.i("frequency=" + frequencyValue);
                audioTrackManager.playBee(frequencyValue, amplitudeValue);
                audioTrackManager.setPlayFlag(true);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Makes the same destroyThread call as the stop button, so leaving the screen ends
        // playback the same way.
        audioTrackManager.destroyThread();
    }

    private void initManager() {
        try
        {
            // Only writes the names in one asset folder to the log; if reading fails, the stack
            // trace is printed and onCreate carries on.
            ALog.i("list="+ Arrays.toString(getAssets().list("audio/声音库/乐器")));
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

}
