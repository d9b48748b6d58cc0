/*
 * Tests decoder choice and decoding on the three test resources. DecoderFactory.create picks the
 * decoder by file extension in any letter case, and each factory constant builds its type from a
 * stream. readBoth checks that a whole-track stereo read and a buffered merged mono read of a
 * fresh decoder agree frame by frame.
 */
package org.beltalix.audio.decoder;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.beltalix.audio.util.SampleHelper;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DecoderTest {

	static final String DIR = "src/test/resources/";

	@Test
	void createsTheDecoderByExtension(@TempDir Path dir) throws Exception {
		assertInstanceOf(WaveDecoder.class, DecoderFactory.create(DIR + "stereo.wav"));
		assertInstanceOf(MP3Decoder.class, DecoderFactory.create(DIR + "stereo.mp3"));
		assertInstanceOf(VorbisDecoder.class, DecoderFactory.create(DIR + "gaps.ogg"));
		Path upper = Files.copy(Paths.get(DIR + "stereo.wav"), dir.resolve("STEREO.WAV"));
		assertInstanceOf(WaveDecoder.class, DecoderFactory.create(upper.toString()));
		// A name that is only an extension and an unknown extension both throw.
		assertThrows(IllegalArgumentException.class, () -> DecoderFactory.create(".mp3"));
		assertThrows(IllegalArgumentException.class, () -> DecoderFactory.create("song.flac"));
	}

	@Test
	void createsTheDecoderOfAType() throws Exception {
		assertInstanceOf(WaveDecoder.class, DecoderFactory.WAVE.create(new FileInputStream(DIR + "stereo.wav")));
		assertInstanceOf(MP3Decoder.class, DecoderFactory.MP3.create(new FileInputStream(DIR + "stereo.mp3")));
		assertInstanceOf(VorbisDecoder.class, DecoderFactory.OGG.create(new FileInputStream(DIR + "gaps.ogg")));
	}

	@Test
	void decodesWave() throws Exception {
		float[] stereo = readBoth("stereo.wav", 8000, 2, 2000, 2000);
		// The left channel is a sine of 0.5, the right one of another frequency.
		assertEquals(0.5f, max(stereo, 0), 0.01f);
		assertEquals(0.5f, max(stereo, 1), 0.01f);
	}

	@Test
	void decodesMP3() throws Exception {
		// Accepts 22050 to 22050 + 2 * 1152 = 24354 frames; 1152 is the sample count of an MP3
		// frame.
		readBoth("stereo.mp3", 44100, 2, 22050, 22050 + 2 * 1152);
	}

	@Test
	void decodesVorbisThroughSilence() throws Exception {
		// 0.2 s of tone, 0.6 s of silence, 0.2 s of tone.
		float[] stereo = readBoth("gaps.ogg", 44100, 1, 44100, 44100);
		for (int i = 0; i < 44100; i++) {
			// A mono source gives each sample to both sides.
			assertEquals(stereo[2 * i], stereo[2 * i + 1]);
		}
		// Frames 13000 to 31000, about 0.29 s to 0.70 s, lie inside the silence.
		assertEquals(0f, max(Arrays.copyOfRange(stereo, 2 * 13000, 2 * 31000), 0), 0.01f);
		// Frames 36000 to 44100 lie in the last tone, and lossy Vorbis needs the wider tolerance.
		assertEquals(0.5f, max(Arrays.copyOfRange(stereo, 2 * 36000, 2 * 44100), 0), 0.05f);
	}

	/**
	 * Reads the file stereo at once and merged mono in buffers, checks what both give and returns
	 * the stereo pairs.
	 */
	static float[] readBoth(String file, float samplingRate, int channels, int minFrames, int maxFrames) throws Exception {
		Decoder decoder = DecoderFactory.create(DIR + file);
		assertEquals(samplingRate, decoder.getSamplingRate());
		assertEquals(channels, decoder.getChannelCount());
		// One frame more than maxFrames is requested, so a longer stream fails the frame check
		// instead of exactly filling the array.
		float[] pairs = new float[2 * maxFrames + 2];
		int frames = decoder.readSamplesStereo(pairs);
		assertTrue(frames >= minFrames && frames <= maxFrames, "frames: " + frames);
		assertTrue(decoder.readSamplesStereo(pairs) <= 0);
		float[] merged = SampleHelper.readAllSamples(DecoderFactory.create(DIR + file));
		// Merged mono is padded to whole 1024-sample buffers: 2000 frames give 2048.
		assertEquals((frames + 1023) / 1024 * 1024, merged.length);
		boolean differ = false;
		for (int i = 0; i < frames; i++) {
			// Merged mono is the mean of the channels, and for a mono file both sides equal that
			// one channel.
			assertEquals((pairs[2 * i] + pairs[2 * i + 1]) / 2, merged[i], 1e-6f);
			assertTrue(Math.abs(pairs[2 * i]) <= 1 && Math.abs(pairs[2 * i + 1]) <= 1);
			differ |= pairs[2 * i] != pairs[2 * i + 1];
		}
		// Only a stereo source may differ between sides.
		assertEquals(channels > 1, differ);
		return Arrays.copyOf(pairs, 2 * frames);
	}

	static float max(float[] pairs, int side) {
		float max = 0;
		for (int i = side; i < pairs.length; i += 2) {
			max = Math.max(max, Math.abs(pairs[i]));
		}
		return max;
	}
}
