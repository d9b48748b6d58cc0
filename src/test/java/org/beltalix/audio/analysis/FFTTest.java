package org.beltalix.audio.analysis;

import static org.junit.jupiter.api.Assertions.*;

import org.beltalix.audio.util.Band;
import org.junit.jupiter.api.Test;

class FFTTest {

	@Test
	void givesTheSpectrumOfABand() {
		// A sine of amplitude 1 right on bin 100, 100 * 44100 / 1024 Hz.
		float[] buffer = new float[1024];
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = (float) Math.sin(2 * Math.PI * 100 * i / 1024);
		}
		FFT fft = new FFT(1024, 44100);
		fft.forward(buffer);
		float[] spectrum = fft.getSpectrum(null);
		assertEquals(513, spectrum.length);
		assertEquals(513, fft.getBandSize(null));
		assertEquals(512, spectrum[100], 0.01f);
		assertEquals(0, spectrum[90], 0.01f);

		// Bins 93 (4005 Hz) to 116 (4996 Hz); the bounds may come in reverse.
		Band band = new Band(5000, 4000);
		assertEquals(24, fft.getBandSize(band));
		assertEquals(24, fft.getSpectrum(band).length);
		assertEquals(spectrum[100], fft.getSpectrum(band)[100 - 93]);

		// Hamming weighs the buffer by 0.54 on average.
		fft.window(FFT.HAMMING);
		fft.forward(buffer);
		assertEquals(0.54f * 512, fft.getSpectrum(null)[100], 1f);
	}
}
