/*
 * Builds a Decoder for WAVE, MP3 or OGG audio, either from an enum constant and a stream the
 * caller already opened, or from a file path whose extension picks the constant. The static create
 * opens a FileInputStream for the path, hands it to the chosen decoder, and closes it again if
 * that decoder throws while being made.
 */
package org.beltalix.audio.decoder;

import java.io.FileInputStream;
import java.io.InputStream;

public enum DecoderFactory {

	WAVE,
	MP3,
	OGG;

	public Decoder create(InputStream is) throws Exception {
		switch (this) {
		case MP3:
			return new MP3Decoder(is);
		case OGG:
			return new VorbisDecoder(is);
		case WAVE:
			return new WaveDecoder(is);
		default:
			return null;
		}
	}

	public static Decoder create(String file) throws Exception, IllegalArgumentException {
		// With no dot, i is -1 and substring(0) takes the whole name as the extension.
		int i = file.lastIndexOf('.');
		if (i == 0) throw new IllegalArgumentException("Can't detect a filetype");
		String extension = file.substring(i + 1);
		FileInputStream is = null;
		try {
			// Matching ignores case, so "song.Mp3" selects MP3.
			switch (extension.toUpperCase()) {
			case "WAV":
			case "WAVE":
				return DecoderFactory.WAVE.create(is = new FileInputStream(file));
			case "MP3":
				return DecoderFactory.MP3.create(is = new FileInputStream(file));
			case "OGG":
				return DecoderFactory.OGG.create(is = new FileInputStream(file));
			}
		} catch (Exception e) {
			// No decoder holds the stream when one can't be made, so it is closed here.
			if (is != null) is.close();
			throw e;
		}
		// No stream is opened for an unmatched extension.
		throw new IllegalArgumentException("Filetype \"" + extension + "\" is not supported.");
	}
}
