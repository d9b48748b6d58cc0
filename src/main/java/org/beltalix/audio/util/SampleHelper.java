/*
 * Static helpers for sample arrays. readAllSamples pulls merged-mono samples from a decoder in
 * 1024-sample chunks until a read returns 0 or less, and createSampleBuffer pairs that array with
 * the decoder's sampling rate. splitSampleArray copies a fixed window out of an array, and
 * normalize rescales an array in place to a given range.
 */
package org.beltalix.audio.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.beltalix.audio.decoder.Decoder;

/**
 * Just a few useful methods for handling sample arrays.
 * 
 */
public class SampleHelper {

	public static float[] convertToFloatArray(List<Float> samples) {
		float[] array = new float[samples.size()];
		for (int i = 0; i < array.length; i++) {
			array[i] = samples.get(i);
		}
		return array;
	}

	public static float[] createFloatArray(float f, int length) {
		float[] result = new float[length];
		for (int i = 0; i < length; i++) {
			result[i] = f;
		}
		return result;
	}

	/**
	 * Throws when the window runs past the end: with 3000 samples, offset 2048 and length 1024,
	 * 2048 + 1024 = 3072 exceeds 3000.
	 */
	public static float[] splitSampleArray(float[] samples, int offset, int length) throws IllegalArgumentException {
		if (offset + length > samples.length) throw new IllegalArgumentException("There aren't enough samples in order to do that");
		float[] result = new float[length];
		for (int i = 0, j = offset; i < length; i++, j++) {
			result[i] = samples[j];
		}
		return result;
	}

	public static float[] readAllSamples(Decoder decoder) {
		List<Float> samples = new ArrayList<Float>();
		float[] buffer = new float[1024];

		// Every read adds all 1024 buffer entries, so the result length is a multiple of 1024 even
		// when the last read was short.
		while (decoder.readSamplesMergedMono(buffer) > 0) {
			for (int i = 0; i < buffer.length; i++) {
				samples.add(buffer[i]);
			}
			// A short last read leaves the rest of the buffer as silence, not as the samples before.
			Arrays.fill(buffer, 0);
		}
		return convertToFloatArray(samples);
	}

	public static SampleBuffer createSampleBuffer(Decoder decoder) {
		return new SampleBuffer(readAllSamples(decoder), decoder.getSamplingRate());
	}

	public static void normalize(float[] data, float lowScale, float highScale) {
		float  minValue = Float.MAX_VALUE;
		float maxValue = -Float.MAX_VALUE;
		for (float f : data) {
			minValue = Math.min(minValue, f);
			maxValue = Math.max(maxValue, f);
		}

		for (int i = 0; i < data.length; i++) {
			// Maps the minimum to lowScale and the maximum to highScale linearly; {2, 4, 6} scaled
			// to 0..1 gives {0, 0.5, 1}.
			data[i] = lowScale + (data[i] - minValue) * (highScale - lowScale) / (maxValue - minValue);
		}
	}
}
