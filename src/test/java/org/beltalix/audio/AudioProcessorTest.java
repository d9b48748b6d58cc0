/*
 * Tests AudioProcessor's peaks, bpm and per-buffer results on synthetic tracks and on one decoded
 * WAV file. burst and every20 place sine bursts in chosen 1024-sample buffers at 44100 Hz, and
 * peakFrames turns the peaks array into a string of buffer indices to compare. Each test calls
 * calculate before reading results, and setBand, a different calculate overload or clean between
 * runs changes what the next run gives.
 */
package org.beltalix.audio;

import static org.junit.jupiter.api.Assertions.*;

import org.beltalix.audio.decoder.DecoderFactory;
import org.beltalix.audio.util.Band;
import org.beltalix.audio.util.SampleBuffer;
import org.junit.jupiter.api.Test;

class AudioProcessorTest {

	// A burst every 20 buffers of 1024 samples at 44100 Hz.
	static final float BPM_20 = 44100f * 60 / (20 * 1024);
	/**
	 * Ten bursts, one every 20 buffers over 200 buffers, which gives BPM_20 = 44100 * 60 / 20480,
	 * about 129.2.
	 */
	static final String FRAMES_20 = "0 20 40 60 80 100 120 140 160 180";
	// 23 whole periods in 512 samples, so both halves of a burst have the same spectrum.
	static final float TONE = 23 * 44100f / 512;

	/**
	 * Adds a one-buffer sine burst of the given frequency to the silent track at each of the frames.
	 */
	static float[] burst(float[] samples, float frequency, float amplitude, int... frames) {
		// Adding rather than setting keeps any bursts already in the track, and a frame past the
		// array's end throws ArrayIndexOutOfBoundsException.
		for (int frame : frames) {
			for (int i = 0; i < 1024; i++) {
				// The phase restarts at zero in each burst, so all bursts are the same waveform,
				// and the fixed 44100 assumes the track is analysed at 44100 Hz.
				samples[frame * 1024 + i] += amplitude * (float) Math.sin(2 * Math.PI * frequency * i / 44100);
			}
		}
		return samples;
	}

	static float[] every20() {
		// TONE is 23 * 44100 / 512, about 1981 Hz.
		return burst(new float[200 * 1024], TONE, 0.5f, 0, 20, 40, 60, 80, 100, 120, 140, 160, 180);
	}

	static String peakFrames(AudioProcessor processor) {
		StringBuilder frames = new StringBuilder();
		for (int i = 0; i < processor.getPeaks().length; i++) {
			// Any positive entry counts as a peak, and its index is a buffer number, so it depends
			// on the buffer size.
			if (processor.getPeaks()[i] > 0) frames.append(i).append(' ');
		}
		return frames.toString().trim();
	}

	@Test
	void analysesATrack() throws Exception {
		AudioProcessor processor = new AudioProcessor(new SampleBuffer(every20(), 44100));
		processor.calculate();
		assertEquals(FRAMES_20, peakFrames(processor));
		assertEquals(BPM_20, processor.getBpm(), 0.01f);
		// One entry per buffer: 200 * 1024 samples / 1024 = 200.
		assertEquals(200, processor.getSpectrum().length);
		assertEquals(200, processor.getThreshold().length);
		assertTrue(processor.getPeakAverage() > 0);

		// stereo.wav reads as 2048 merged samples, so two 1024-sample buffers give two flux
		// values.
		processor = new AudioProcessor(DecoderFactory.create("src/test/resources/stereo.wav"));
		processor.calculate();
		assertEquals(8000f, processor.getSamplingRate());
		assertEquals(2, processor.getSpectralFlux().length);
		// Both frames lie in the first frame's window, so its threshold is 1.5 times their mean.
		float[] flux = processor.getSpectralFlux();
		assertEquals((flux[0] + flux[1]) / 2 * 1.5f, processor.getThreshold()[0]);

		// Four silent buffers yield no peaks, and bpm and peak average come out 0 instead of
		// failing.
		processor = new AudioProcessor(new SampleBuffer(new float[4 * 1024], 44100));
		processor.calculate();
		assertEquals("", peakFrames(processor));
		assertEquals(0f, processor.getBpm());
		assertEquals(0f, processor.getPeakAverage());
	}

	@Test
	void analysesOneBand() {
		float[] samples = burst(every20(), 8000, 0.5f, 10, 30, 50, 70, 90, 110, 130, 150, 170, 190);
		// The bounds come high first, and 1500 to 2500 Hz holds TONE but not the 8000 Hz bursts;
		// 7500 to 8500 Hz selects only the latter.
		AudioProcessor processor = new AudioProcessor(new SampleBuffer(samples, 44100), new Band(2500, 1500));
		processor.calculate();
		assertEquals(FRAMES_20, peakFrames(processor));
		processor.setBand(new Band(7500, 8500));
		processor.calculate();
		assertEquals("10 30 50 70 90 110 130 150 170 190", peakFrames(processor));
	}

	@Test
	void takesABufferSizeThatIsAPowerOfTwo() {
		AudioProcessor processor = new AudioProcessor(new SampleBuffer(every20(), 44100));
		// Each 1024-sample burst now spans buffers 2 * frame and 2 * frame + 1, but only the first
		// is a peak, because TONE gives both halves the same spectrum; the spacing in seconds, and
		// so the bpm, is unchanged.
		processor.calculate(512, 10, 1.5f);
		assertEquals("0 40 80 120 160 200 240 280 320 360", peakFrames(processor));
		assertEquals(512, processor.getBufferSize());
		// 204800 / 512 = 400 buffers.
		assertEquals(400, processor.getSpectrum().length);
		assertEquals(BPM_20, processor.getBpm(), 0.01f);
		// 1000 is not a power of two.
		assertThrows(IllegalArgumentException.class, () -> processor.calculate(1000, 10, 1.5f));
	}

	@Test
	void dropsWeakPeaks() {
		// The 0.1 bursts at 10, 30, 50 and 70 count with the defaults and halve the spacing, so
		// the bpm comes out twice BPM_20.
		AudioProcessor processor = new AudioProcessor(new SampleBuffer(burst(every20(), TONE, 0.1f, 10, 30, 50, 70), 44100));
		processor.calculate();
		float average = processor.getPeakAverage();
		assertEquals(2 * BPM_20, processor.getBpm(), 0.01f);
		// With 0.5 as third argument, only the 0.5 bursts remain, which raises the peak average.
		processor.calculate(10, 1.5f, 0.5f);
		assertEquals(FRAMES_20, peakFrames(processor));
		assertEquals(BPM_20, processor.getBpm(), 0.01f);
		assertTrue(processor.getPeakAverage() > average);
	}

	@Test
	void thinsClosePeaksFromTheLastKeptOne() {
		// Bursts two buffers apart both count with the defaults, and with 3 as third argument the
		// one at 5 goes.
		AudioProcessor processor = new AudioProcessor(new SampleBuffer(burst(new float[12 * 1024], TONE, 0.5f, 3, 5), 44100));
		processor.calculate();
		assertEquals("3 5", peakFrames(processor));
		processor.calculate(10, 1.5f, 3);
		assertEquals("3", peakFrames(processor));

		processor = new AudioProcessor(new SampleBuffer(burst(new float[8 * 1024], TONE, 0.5f, 0, 2, 4), 44100));
		processor.calculate();
		// Distance counts from the last kept peak: 2 is 2 from 0 and goes, and 4 is 4 from 0 and
		// stays, though it is only 2 from the dropped 2.
		processor.cutFastPeaks(4);
		assertEquals("0 4", peakFrames(processor));
	}

	@Test
	void startsOver() {
		AudioProcessor processor = new AudioProcessor(new SampleBuffer(every20(), 44100));
		processor.calculate();
		// Afterwards spectrum and peaks are null and the numbers 0.
		processor.clean();
		assertNull(processor.getSpectrum());
		assertNull(processor.getPeaks());
		assertEquals(0f, processor.getBpm());
		assertEquals(0f, processor.getPeakAverage());
		assertEquals(0, processor.getBufferSize());
		// The overloads that keep the buffer size have none to keep until the next calculation.
		assertThrows(IllegalArgumentException.class, () -> processor.calculate(10, 1.5f, 3));
	}
}
