package org.beltalix.audio.decoder;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ServiceLoader;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.sound.sampled.spi.AudioFileReader;

/**
 * Decodes what javax.sound.sampled reads (WAV, and MP3 through mp3spi) as 16 bit PCM.
 * 
 */
public class SampledDecoder extends AbstractDecoder {

	private AudioInputStream stream;
	private byte[] bytes = new byte[0];

	public SampledDecoder(InputStream is) throws Exception {
		AudioInputStream source = open(new BufferedInputStream(is));
		channels = source.getFormat().getChannels();
		samplingRate = source.getFormat().getSampleRate();
		stream = AudioSystem.getAudioInputStream(new AudioFormat(samplingRate, 16, channels, true, false), source);
	}

	/**
	 * Asks the file readers in turn, the JDK's before those on the classpath: AudioSystem asks
	 * mp3spi's first, and that one takes a 24 or 32 bit WAV for MP3.
	 */
	private static AudioInputStream open(InputStream is) throws Exception {
		for (AudioFileReader reader : ServiceLoader.load(AudioFileReader.class)) {
			try {
				return reader.getAudioInputStream(is);
			} catch (UnsupportedAudioFileException e) {
				// The next reader tries; each one resets the stream it read.
			}
		}
		throw new UnsupportedAudioFileException("No reader takes this stream");
	}

	protected int readFrames(float[] samples, int count) throws IOException {
		if (bytes.length < count * channels * 2) bytes = new byte[count * channels * 2];
		int length = stream.readNBytes(bytes, 0, count * channels * 2);
		for (int i = 0; i < length / 2; i++) {
			samples[i] = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8)) / 32768f;
		}
		return length / (channels * 2);
	}
}
