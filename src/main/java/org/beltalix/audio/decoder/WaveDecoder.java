/*
 * Decodes WAV through SampledDecoder's javax.sound.sampled path as 16 bit PCM.
 */
package org.beltalix.audio.decoder;

import java.io.InputStream;

public class WaveDecoder extends SampledDecoder {

	public WaveDecoder(InputStream is) throws Exception {
		super(is);
	}
}
