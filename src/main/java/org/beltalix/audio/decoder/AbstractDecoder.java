package org.beltalix.audio.decoder;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Turns the frames a decoder reads, all channels of a frame side by side, into the stereo or the
 * merged mono layout.
 * 
 */
public abstract class AbstractDecoder implements Decoder {

	protected int channels;
	protected float samplingRate;
	private float[] frames = new float[0];

	/**
	 * Reads decoded frames into the sample array, each frame's channels side by side, filling it
	 * whole unless the stream ends.
	 * 
	 * @param samples An array of at least count * channels samples.
	 * @return The number of decoded frames, 0 at the end of the stream.
	 */
	protected abstract int readFrames(float[] samples, int count) throws IOException;

	private int read(int count) {
		if (frames.length < count * channels) frames = new float[count * channels];
		try {
			return readFrames(frames, count);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int readSamplesStereo(float[] samples) {
		int count = read(samples.length / 2);
		// A mono source gives each sample to both sides.
		int right = channels > 1 ? 1 : 0;
		for (int i = 0; i < count; i++) {
			samples[2 * i] = frames[i * channels];
			samples[2 * i + 1] = frames[i * channels + right];
		}
		return count;
	}

	public int readSamplesMergedMono(float[] samples) {
		int count = read(samples.length);
		for (int i = 0; i < count; i++) {
			float sum = 0;
			for (int j = 0; j < channels; j++) {
				sum += frames[i * channels + j];
			}
			samples[i] = sum / channels;
		}
		return count;
	}

	public int getChannelCount() {
		return channels;
	}

	public float getSamplingRate() {
		return samplingRate;
	}
}
