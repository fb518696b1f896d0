/*
 * Stand-in for part of WebRTC's Android engine, which is native and cannot load on the JVM:
 * only the members that this project calls.
 * The stand-in microphone: while recording and unmuted it hands a 10 ms frame of 16-bit mono
 * PCM at 48 kHz (a quiet 440 Hz tone) to the samples callback every 10 ms. There is no speaker:
 * its mute is only kept.
 */
package org.webrtc.audio;

import android.content.Context;
import android.media.AudioFormat;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class JavaAudioDeviceModule implements AudioDeviceModule {

    private static final int SAMPLE_RATE = 48000;
    private static final int FRAME_SAMPLES = SAMPLE_RATE / 100;

    public static class AudioSamples {
        private final int audioFormat;
        private final int channelCount;
        private final int sampleRate;
        private final byte[] data;

        AudioSamples(int audioFormat, int channelCount, int sampleRate, byte[] data) {
            this.audioFormat = audioFormat;
            this.channelCount = channelCount;
            this.sampleRate = sampleRate;
            this.data = data;
        }

        public int getAudioFormat() {
            return audioFormat;
        }

        public int getChannelCount() {
            return channelCount;
        }

        public int getSampleRate() {
            return sampleRate;
        }

        public byte[] getData() {
            return data;
        }
    }

    public interface SamplesReadyCallback {
        void onWebRtcAudioRecordSamplesReady(AudioSamples samples);
    }

    public static class Builder {
        private SamplesReadyCallback samplesReadyCallback;

        public Builder setAudioSource(int audioSource) {
            return this;
        }

        public Builder setSamplesReadyCallback(SamplesReadyCallback samplesReadyCallback) {
            this.samplesReadyCallback = samplesReadyCallback;
            return this;
        }

        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(samplesReadyCallback);
        }
    }

    public static Builder builder(Context context) {
        return new Builder();
    }

    private final SamplesReadyCallback samplesReadyCallback;
    private volatile boolean microphoneMute;
    private volatile boolean speakerMute;
    private ScheduledExecutorService recordThread;
    private long sampleIndex;

    private JavaAudioDeviceModule(SamplesReadyCallback samplesReadyCallback) {
        this.samplesReadyCallback = samplesReadyCallback;
    }

    @Override
    public void setSpeakerMute(boolean mute) {
        speakerMute = mute;
    }

    @Override
    public void setMicrophoneMute(boolean mute) {
        microphoneMute = mute;
    }

    /** Called by the stand-in peer connection once its transport is up and it sends audio. */
    public synchronized void startRecording() {
        if (recordThread != null) return;
        recordThread = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "AudioRecordJavaThread"));
        recordThread.scheduleAtFixedRate(this::recordFrame, 0, 10, TimeUnit.MILLISECONDS);
    }

    private void recordFrame() {
        if (microphoneMute || samplesReadyCallback == null) return;
        byte[] data = new byte[FRAME_SAMPLES * 2];
        for (int i = 0; i < FRAME_SAMPLES; i++, sampleIndex++) {
            short sample = (short) (1000 * Math.sin(2 * Math.PI * 440 * sampleIndex / SAMPLE_RATE));
            data[2 * i] = (byte) sample;
            data[2 * i + 1] = (byte) (sample >> 8);
        }
        samplesReadyCallback.onWebRtcAudioRecordSamplesReady(
                new AudioSamples(AudioFormat.ENCODING_PCM_16BIT, 1, SAMPLE_RATE, data));
    }

    @Override
    public synchronized void release() {
        if (recordThread != null) {
            recordThread.shutdownNow();
            recordThread = null;
        }
    }
}
