package com.valtetor.soodexgame.common.managers;

import android.media.AudioManager;
import android.media.ToneGenerator;

// the game's sounds: a short tone per event, played on the music stream
public class SoundMgr extends ManagerBase {
    private ToneGenerator toneGenerator;

    public SoundMgr() {
        // The output opens at construction, so a new manager can play at once.
        resumeMusic();
    }

    // (re)opens the audio output after the app was paused or the output was lost
    public void resumeMusic() {
        // While a generator is open this does nothing, so repeated calls never open a second one.
        if (toneGenerator != null) return;
        try {
            // Volume 60 on ToneGenerator's 0 to 100 scale.
            toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 60);
        } catch (RuntimeException e) {
            toneGenerator = null; // no audio device: the game stays silent
        }
    }

    // releases the audio output
    public void release() {
        if (toneGenerator != null) toneGenerator.release();
        // Cleared so that play falls silent and resumeMusic can open a new generator.
        toneGenerator = null;
    }

    private void play(int tone, int durationMs) {
        // After release, or when opening failed, every sound is silent.
        if (toneGenerator != null) toneGenerator.startTone(tone, durationMs);
    }

    /**
     * Durations are in ms. startTone stops any tone still playing and replaces it.
     */
    public void playClick() { play(ToneGenerator.TONE_PROP_BEEP, 40); }
    public void playClose() { play(ToneGenerator.TONE_PROP_NACK, 60); }
    public void playWordFoundSound() { play(ToneGenerator.TONE_PROP_ACK, 120); }
    public void playRewardSound() { play(ToneGenerator.TONE_CDMA_HIGH_L, 200); }
    public void playCoins() { play(ToneGenerator.TONE_CDMA_PIP, 300); }
    public void playPurchase() { play(ToneGenerator.TONE_CDMA_CONFIRM, 300); }
    public void playWin() { play(ToneGenerator.TONE_CDMA_ALERT_INCALL_LITE, 600); }
    public void playLose() { play(ToneGenerator.TONE_CDMA_LOW_L, 600); }
    public void playAlertSound() { play(ToneGenerator.TONE_PROP_PROMPT, 200); }
    public void playErrorSound() { play(ToneGenerator.TONE_SUP_ERROR, 200); }
}
