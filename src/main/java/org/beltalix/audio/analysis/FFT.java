package org.beltalix.audio.analysis;

import java.util.Arrays;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;
import org.beltalix.audio.util.Band;

/**
 * Fast fourier transform over buffers of a power of two size. Keeps the magnitudes of the last
 * transformed buffer, bin i standing for the frequency i * samplingRate / bufferSize, for the bins
 * 0 to bufferSize / 2.
 * 
 */
public class FFT {

	public static final int NONE = 0;
	public static final int HAMMING = 1;

	private FastFourierTransformer transformer = new FastFourierTransformer(DftNormalization.STANDARD);
	private int bufferSize;
	private float samplingRate;
	private float[] spectrum;
	private int window = NONE;

	public FFT(int bufferSize, float samplingRate) {
		this.bufferSize = bufferSize;
		this.samplingRate = samplingRate;
		this.spectrum = new float[bufferSize / 2 + 1];
	}

	/**
	 * Selects the window applied to each buffer before the transform, {@link #NONE} or
	 * {@link #HAMMING}.
	 */
	public void window(int window) {
		this.window = window;
	}

	public void forward(float[] buffer) {
		double[] data = new double[bufferSize];
		for (int i = 0; i < bufferSize; i++) {
			data[i] = buffer[i];
			if (window == HAMMING) {
				data[i] *= 0.54 - 0.46 * Math.cos(2 * Math.PI * i / (bufferSize - 1));
			}
		}
		Complex[] result = transformer.transform(data, TransformType.FORWARD);
		for (int i = 0; i < spectrum.length; i++) {
			spectrum[i] = (float) result[i].abs();
		}
	}

	/**
	 * The magnitudes of the bins from the low to the high frequency of the band, both included, or
	 * of all bins when band is null.
	 */
	public float[] getSpectrum(Band band) {
		int low = getLowBin(band);
		return Arrays.copyOfRange(spectrum, low, low + getBandSize(band));
	}

	public int getBandSize(Band band) {
		if (band == null) return spectrum.length;
		int high = Math.min(bufferSize / 2, (int) Math.floor(band.getHighFrequenzy() * bufferSize / samplingRate));
		return Math.max(0, high - getLowBin(band) + 1);
	}

	private int getLowBin(Band band) {
		if (band == null) return 0;
		return Math.max(0, (int) Math.ceil(band.getLowFrequenzy() * bufferSize / samplingRate));
	}
}
