package org.beltalix.audio.util;

/**
 * Very simple wrapper for an float array as well as a samplingrate.
 * 
 */
public class SampleBuffer {
	public final float[] samples;
	public final float samplingRate;

	/**
	 * The array is stored as given and not copied, so later writes to it show through.
	 */
	public SampleBuffer(float[] samples, float samplingRate) {
		this.samples = samples;
		this.samplingRate = samplingRate;
	}
}
