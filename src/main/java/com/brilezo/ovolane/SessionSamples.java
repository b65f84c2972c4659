/*
 * Analyses a session's raw sample bytes to find a stable base reading. From the count it skips
 * leading and trailing samples so that one nine-sample window can slide over the rest. It then
 * takes the maximum and minimum of the nonzero samples in that range. Among the windows it picks
 * the one with the smallest swing, breaking ties with the lower average. The results are kept in
 * fields, read through accessors and carried across processes as a Parcelable.
 */
package com.brilezo.ovolane;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class SessionSamples implements Parcelable {

    private static final int SLIDES_COUNT = 11;
    private static final int WINDOW_LENGTH = 9;
    private static final int TRAILING_SKIPS = 9;
    private static final int __verboseDebuggingLevel = 0;

    private int _trailingSkips;
    private int _leadingSkips;
    private int _windowLength;
    private byte[] _samples;
    private int _sampleCount = 0;
    private int _lastSampleIndex = 0;
    private float _maximum = 0;
    private float _minimum = 255;
    private float _base = 0;
    private SampleSlice _significantSlice = null;

    SessionSamples(byte[] someSessionSamples, int sampleCount) {
        _sampleCount = sampleCount;
        _trailingSkips = TRAILING_SKIPS;
        // Keeps trailing skips, one window and eleven slides at the end: count 100 gives leading
        // 71 and trailing 9, so indices 71-90 (20 samples) are scanned.
        _leadingSkips = _sampleCount - TRAILING_SKIPS - WINDOW_LENGTH - SLIDES_COUNT;
        _windowLength = WINDOW_LENGTH;
        if (_leadingSkips < 0) _leadingSkips = 0;
        // With a zero count _samples is empty, and the length check below skips the statistics.
        _samples = (_sampleCount > 0) ? Arrays.copyOf(someSessionSamples,_sampleCount) : new byte[0];

        if (_samples.length > 0) {

            if (_leadingSkips >= sampleCount) _leadingSkips = 0;
            // While fewer than one window's worth remains after the skips, both skips drop by one
            // per pass; count 12 starts at leading 0 and trailing 9, then trailing falls to 3 so
            // indices 0-8 remain.
            while ((_sampleCount - this.totalSkips()) < _windowLength && (_leadingSkips > 0 || _trailingSkips > 0)) {
                _leadingSkips = (_leadingSkips > 0) ? (_leadingSkips - 1) : _leadingSkips;
                _trailingSkips = (_trailingSkips > 0) ? (_trailingSkips - 1) : _trailingSkips;
            }
            _lastSampleIndex = _sampleCount - _trailingSkips - 1;

            int i;
            int count = 0;
            // Zero bytes are left out of the count and the extremes; if every sample is zero,
            // minimum stays 255 and maximum 0.
            for (i = _leadingSkips; i <= _lastSampleIndex; i++) {
                int sample = _samples[i] & 0xff;
                if (sample > 0) {
                    count++;
                    if (sample > _maximum) _maximum = sample;
                    if (sample < _minimum) _minimum = sample;
                }
            }
            // The window is never longer than the number of nonzero samples found.
            if (_windowLength > count) _windowLength = count;
            _base = this._rawBaseTemperatureSampleByteOfSlice(new SampleSlice(_leadingSkips, count), _windowLength        );

        }
    }

    public int leadingSkips() { return _leadingSkips; }
    public SampleSlice significantSlice() { return _significantSlice; }
    public int totalSkips() {return _leadingSkips + _trailingSkips; }
    public int windowLength() { return _windowLength; }

    /**
     * Also sets _significantSlice as a side effect. When the slice extends past one window, each
     * start from first to last() + 1 - windowLength is tried; a window with equal swing replaces
     * the current one only if its average is lower. Otherwise the whole slice is averaged.
     */
    public float _rawBaseTemperatureSampleByteOfSlice(SampleSlice samplesSlice, int windowLength) {
        float minimumAverage;
        if ((samplesSlice.last() + 1 - windowLength) > samplesSlice.first) {
            minimumAverage = 255;
            int minimumSwing = 255;
            int swing;
            float average;

            // slide a window over the slice, keeping the flattest (then lowest) one
            for (int i = samplesSlice.first; i <= (samplesSlice.last() + 1 - windowLength); ++i) {

                SampleSlice testSlice = new SampleSlice(i, windowLength);
                swing = this.__swingOfSlice(testSlice);

                if (swing <= minimumSwing) {
                    average = this.__averageOfSlice(testSlice);
                    if ((swing < minimumSwing)||(average < minimumAverage)) {
                        minimumSwing = swing;
                        minimumAverage = average;
                        _significantSlice = testSlice;
                    }
                }
            }
        } else {
            _significantSlice = samplesSlice;
            minimumAverage = this.__averageOfSlice(_significantSlice);
        }
        return minimumAverage;
    }
    private float __averageOfSlice(SampleSlice samplesSlice) {

            float sum = 0;
            // Sums unsigned byte values, zeros included, over first through last().
            for (int idx = samplesSlice.first; idx <= samplesSlice.last(); ++idx) sum += _samples[idx] & 0xFF;
            return (sum / samplesSlice.count);

    }

    /**
     * Swing is max minus min over count bytes starting at first; a flat window gives 0.
     */
    private int __swingOfSlice(SampleSlice samplesSlice) {

        int min = 255, max = 0, v;

        for (int idx = 0; idx < samplesSlice.count; ++idx) {
            v = _samples[samplesSlice.first + idx] & 0xFF;
            if (v < min) min = v;
            if (v > max) max = v;
        }
        return (max - min);

    }

    float rawBase() { return _base; }
    float rawMaximum() {return _maximum;}
    float rawMinimum() { return _minimum; }
    byte[] samples() { return _samples; }
    int sampleCount() {return _sampleCount;}
    int lastSampleIndex() { return _lastSampleIndex; }
    /**
     * Returns 255 cast to byte (-1 signed) when the array is empty or idx is at or beyond the
     * count.
     */
    byte sampleAtIndex(int idx) { int v = 255; if (_samples.length > 0 && idx < _sampleCount ) v = _samples[idx]; return (byte)v; }

    @Override
    public int describeContents() {
    return 0;
    }

    /**
     * Field order must match the Parcel constructor; the slice goes through writeValue.
     */
    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeInt(_trailingSkips);
        out.writeInt(_leadingSkips);
        out.writeInt(_windowLength);
        out.writeByteArray(_samples);
        out.writeInt(_sampleCount);
        out.writeInt(_lastSampleIndex);
        out.writeFloat(_maximum);
        out.writeFloat(_minimum);
        out.writeFloat(_base);
        out.writeValue(_significantSlice);
    }

    public static final Parcelable.Creator<SessionSamples> CREATOR
            = new Parcelable.Creator<SessionSamples>() {

        public SessionSamples createFromParcel(Parcel in) {
            return new SessionSamples(in);
        }

        public SessionSamples[] newArray(int size) {
            return new SessionSamples[size];
        }
    };

    public SessionSamples(Parcel in) {
        _trailingSkips = in.readInt();
        _leadingSkips = in.readInt();
        _windowLength = in.readInt();
        _samples = in.createByteArray();
        _sampleCount = in.readInt();
        _lastSampleIndex = in.readInt();
        _maximum = in.readFloat();
        _minimum = in.readFloat();
        _base = in.readFloat();
        _significantSlice = (SampleSlice) in.readValue(null);
    }
}
