package org.beltalix.audio.decoder;

/**
 * The read methods fill the caller's array and return the frame count; readAllSamples stops once
 * this is 0 or less.
 */
public interface Decoder {

	/**
	 * Reads decodeds audio samples into the sample array,
	 * whereas samples being an array of dimension 2*n, being n the amount of read samples.
	 * 
	 * @param samples A 2*n dimensional array, having 2 samples per channel.
	 * @return The number of decoded "frames" (n).
	 */
	public int readSamplesStereo(float[] samples);

	/**
	 * Reads decodeds audio samples into the sample array,
	 * whereas samples being an array of dimension n, being n the amount of read samples.
	 * 
	 * @param samples An n dimensional array.
	 * @return The number of decoded "frames" (n).
	 */
	public int readSamplesMergedMono(float[] samples);

	public int getChannelCount();

	public float getSamplingRate();

}
