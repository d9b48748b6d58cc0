package org.beltalix.audio.decoder;

import java.io.InputStream;

/**
 * mp3spi, on the classpath, lets javax.sound.sampled decode MP3.
 * 
 */
public class MP3Decoder extends SampledDecoder {

	public MP3Decoder(InputStream is) throws Exception {
		super(is);
	}
}
