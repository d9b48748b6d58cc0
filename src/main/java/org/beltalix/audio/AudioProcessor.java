package org.beltalix.audio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.beltalix.audio.analysis.FFT;
import org.beltalix.audio.decoder.Decoder;
import org.beltalix.audio.util.Band;
import org.beltalix.audio.util.SampleBuffer;
import org.beltalix.audio.util.SampleHelper;

/**
 * This class provides a complete audio analysanis.<br>
 * It calculates the spectral flux (speaking of sound power) and the peaks (local maximums) of this spectralflux as also
 * the estimated bpm (beats per minute) of a given audio input.
 * 
 */
public class AudioProcessor {

	private Band band;
	private int bufferSize;
	private SampleBuffer sampleBuffer;
	private float[] spectrum;
	private float[] spectralFlux;
	private float[] threshold;
	private float[] prunedSpectralFlux;
	private float[] peaks;
	private float peakAverage;
	private float samplingRate;
	private float bpm;

	public AudioProcessor(Decoder decoder) {
		this(SampleHelper.createSampleBuffer(decoder));
	}

	public AudioProcessor(Decoder decoder, Band band) {
		this(SampleHelper.createSampleBuffer(decoder), band);
	}

	public AudioProcessor(SampleBuffer sampleBuffer) {
		this(sampleBuffer, null);
	}

	public AudioProcessor(SampleBuffer sampleBuffer, Band band) {
		this.sampleBuffer = sampleBuffer;
		this.samplingRate = sampleBuffer.samplingRate;
		this.band = band;
	}

	/**
	 * Cleans this instance of AudioProcessor. Discards all calculated data and resets the bpm and the FFT-buffer size.
	 */
	public void clean() {
		this.spectrum = null;
		this.spectralFlux = null;
		this.threshold = null;
		this.prunedSpectralFlux = null;
		this.peaks = null;
		this.peakAverage = 0f;
		this.bpm = 0f;
		this.bufferSize = 0;
	}

	public void calculate() {
		calculate(1024, 10, 1.5f);
	}

	public void calculate(int thresholdWindowSize, float thresholdMultiplier) {
		calculate(1024, thresholdWindowSize, thresholdMultiplier);
	}

	public void calculate(int bufferSize, int thresholdWindowSize, float thresholdMultiplier) {
		calculate(bufferSize, thresholdWindowSize, thresholdMultiplier, -1, -1);
	}

	/**
	 * These overloads reuse the buffer size from the previous calculation, which is 0 after
	 * construction or clean().
	 */
	public void calculate(int thresholdWindowSize, float thresholdMultiplier, int minPeakDiff) {
		calculate(bufferSize, thresholdWindowSize, thresholdMultiplier, -1, minPeakDiff);
	}

	public void calculate(int thresholdWindowSize, float thresholdMultiplier, float percentageToKeep) {
		calculate(bufferSize, thresholdWindowSize, thresholdMultiplier, percentageToKeep, -1);
	}

	/**
	 * Calculates the spectral flux, spectrum, spectral flux-threshold, pruned spectral flux and peaks values. This is the
	 * crucial part of this class and the only method that needs to be called to do these calculations.
	 * 
	 * @see #getSpectralFlux()
	 * @see #getThreshold()
	 * @see #getPrunedSpectralFlux()
	 * @see #getPeaks()
	 * @param bufferSize
	 * @param thresholdWindowSize
	 * @param thresholdMultiplier
	 */
	public void calculate(int bufferSize, int thresholdWindowSize, float thresholdMultiplier, float percentageToKeep, int minPeakDiff) {
		// A power of two has one set bit, so x & (x - 1) clears it to 0, e.g. 1024 & 1023 = 0 but
		// 1000 & 999 != 0. 0 has no set bit and passes that test, so it is refused on its own.
		if (bufferSize <= 0 || (bufferSize & (bufferSize - 1)) != 0) {
			throw new IllegalArgumentException("FFT: bufferSize must be a power of two.");
		}
		this.bufferSize = bufferSize;
		// Each step reads the arrays filled by the step before, so this order must be kept.
		calculateSpectralFlux();
		calculateThreshold(thresholdWindowSize, thresholdMultiplier);
		calculatePrunedSpectralFlux();
		calculatePeaks();
		// Low peaks are cut first, against the average of all peaks, before close peaks are
		// thinned.
		if (percentageToKeep > 0) {
			cutLowPeaks(percentageToKeep);
		}
		if (minPeakDiff > 0) {
			cutFastPeaks(minPeakDiff);
		}
	}

	private void calculateSpectralFlux() {
		FFT fft = new FFT(bufferSize, samplingRate);
		fft.window(FFT.HAMMING);
		float[] spectrumBuffer = new float[fft.getBandSize(band)];
		float[] lastSpectrumBuffer = new float[spectrumBuffer.length];
		List<Float> spectrum = new ArrayList<Float>();
		List<Float> spectralFlux = new ArrayList<Float>();
		for (int i = 0; i < sampleBuffer.samples.length; i += bufferSize) {
			float[] buffer = SampleHelper.splitSampleArray(sampleBuffer.samples, i, bufferSize);
			fft.forward(buffer);
			// The previous frame's band spectrum is kept; on the first frame it is all zeros, so
			// the first flux is the whole band sum.
			System.arraycopy(spectrumBuffer, 0, lastSpectrumBuffer, 0, spectrumBuffer.length);
			System.arraycopy(fft.getSpectrum(band), 0, spectrumBuffer, 0, spectrumBuffer.length);
			float spectrumAvg = 0;
			float flux = 0;
			for (int j = 0; j < spectrumBuffer.length; j++) {
				spectrumAvg += spectrumBuffer[j];
				float value = spectrumBuffer[j] - lastSpectrumBuffer[j];
				// Only rises in energy count; falling bins add nothing to the flux.
				flux += value < 0 ? 0 : value;
			}

			spectrumAvg /= spectrumBuffer.length;
			spectrum.add(spectrumAvg);
			spectralFlux.add(flux);
		}
		this.spectralFlux = SampleHelper.convertToFloatArray(spectralFlux);
		this.spectrum = SampleHelper.convertToFloatArray(spectrum);
	}

	private void calculateThreshold(int thresholdWindowSize, float multiplier) {
		this.threshold = new float[spectralFlux.length];
		for (int i = 0; i < spectralFlux.length; i++) {
			// The window spans up to thresholdWindowSize frames on each side of i, clamped at both
			// ends of the array.
			int start = Math.max(0, i - thresholdWindowSize);
			int end = Math.min(spectralFlux.length - 1, i + thresholdWindowSize);
			float mean = 0;
			for (int j = start; j <= end; j++) {
				mean += spectralFlux[j];
			}
			mean /= end - start + 1;
			threshold[i] = mean * multiplier;
		}
	}

	private void calculatePrunedSpectralFlux() {
		prunedSpectralFlux = new float[threshold.length];
		for (int i = 0; i < threshold.length; i++) {
			// Flux below the threshold becomes 0; anything above keeps only the excess.
			prunedSpectralFlux[i] = threshold[i] <= spectralFlux[i] ? (spectralFlux[i] - threshold[i]) : 0;
		}
	}

	private void calculatePeaks() {
		// The last frame has no successor to compare with, so peaks is one shorter than the pruned
		// flux.
		this.peaks = new float[prunedSpectralFlux.length - 1];
		for (int i = 0; i < prunedSpectralFlux.length - 1; i++) {
			peaks[i] = prunedSpectralFlux[i] > prunedSpectralFlux[i + 1] ? prunedSpectralFlux[i] : 0;
		}
		calculatePeakData();
	}

	private void calculatePeakData() {
		calculatePeakAverage();
		calculateBPM();
	}

	private void calculatePeakAverage() {
		int counter = 0;
		float sum = 0;
		for (int i = 0; i < peaks.length; i++) {
			if (peaks[i] > 0) {
				sum += peaks[i];
				counter++;
			}
		}
		// With no peaks there is nothing to average, and the average is 0 as after clean().
		peakAverage = counter == 0 ? 0 : sum / counter;
	}

	private void calculateBPM() {
		HashMap<Integer, Integer> peakDiff = new HashMap<Integer, Integer>();
		// counter holds the frame distance since the last peak; each gap after the first peak is
		// counted in peakDiff.
		int counter = 0;
		boolean first = true;
		for (int i = 0; i < peaks.length; i++) {
			if (peaks[i] > 0) {
				if (!first) {
					Integer value = peakDiff.get(counter);
					if (value == null) {
						value = 1;
					} else {
						value = value + 1;
					}
					peakDiff.put(counter, value);
				} else {
					first = false;
				}
				counter = 1;
			} else {
				counter++;
			}
		}
		int most = -1;
		int highestCount = -1;
		// most ends as the gap seen most often, or -1 with fewer than two peaks.
		for (Integer i : peakDiff.keySet()) {
			if (peakDiff.get(i) > highestCount) {
				highestCount = peakDiff.get(i);
				most = i;
			}
		}

		// Seconds per frame, e.g. 1024 / 44100 ≈ 0.0232 s; a gap of 22 frames gives 0.511 s, about
		// 117.4 bpm.
		float timePerPeak = 1f / samplingRate * bufferSize;
		float peakPerMinute = 1f / (timePerPeak * most) * 60f;
		// Without a gap there is no bpm; it stays 0 as after clean().
		bpm = most > 0 ? peakPerMinute : 0;
	}

	public void cutLowPeaks(float percentageToKeep) {
		if (peaks == null) return;
		float valueToKeep = peakAverage * percentageToKeep;
		for (int i = 0; i < peaks.length; i++) {
			if (peaks[i] < valueToKeep) {
				peaks[i] = 0;
			}
		}
		// Average and bpm are recomputed so they reflect only the remaining peaks.
		calculatePeakData();
	}

	public void cutFastPeaks(int minPeakDiff) {
		if (peaks == null) return;

		int counter = 1;
		boolean first = true;
		for (int i = 0; i < peaks.length; i++) {
			if (peaks[i] > 0) {
				if (!first) {
					// counter resets only on a kept peak, so dropped peaks do not restart the
					// distance.
					if (counter < minPeakDiff) {
						peaks[i] = 0;
						counter++;
					} else {
						counter = 1;
					}
				} else {
					first = false;
					counter = 1;
				}
			} else {
				counter++;
			}
		}
		calculatePeakData();
	}

	public SampleBuffer getSampleBuffer() {
		return sampleBuffer;
	}

	public float[] getSpectrum() {
		return spectrum;
	}

	public float[] getSpectralFlux() {
		return spectralFlux;
	}

	public float[] getThreshold() {
		return threshold;
	}

	public float[] getPrunedSpectralFlux() {
		return prunedSpectralFlux;
	}

	public float[] getPeaks() {
		return peaks;
	}

	public float getPeakAverage() {
		return peakAverage;
	}

	public float getSamplingRate() {
		return samplingRate;
	}

	public float getBpm() {
		return bpm;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public Band getBand() {
		return band;
	}

	public void setBand(Band band) {
		this.band = band;
	}
}
