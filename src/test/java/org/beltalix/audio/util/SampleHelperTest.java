/*
 * Tests that SampleHelper reads a whole decoder into a SampleBuffer of whole 1024-sample buffers,
 * and checks its array utilities.
 */
package org.beltalix.audio.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.beltalix.audio.decoder.Decoder;
import org.beltalix.audio.decoder.DecoderFactory;
import org.junit.jupiter.api.Test;

class SampleHelperTest {

	@Test
	void readsAWholeTrackInWholeBuffers() throws Exception {
		SampleBuffer buffer = SampleHelper.createSampleBuffer(DecoderFactory.create("src/test/resources/stereo.wav"));
		assertEquals(8000f, buffer.samplingRate);
		// 2000 frames round up to 2048.
		assertEquals(2048, buffer.samples.length);
		Decoder decoder = DecoderFactory.create("src/test/resources/stereo.wav");
		float[] mono = new float[2000];
		decoder.readSamplesMergedMono(mono);
		assertArrayEquals(mono, Arrays.copyOf(buffer.samples, 2000));
		// The last buffer is padded with silence.
		assertArrayEquals(new float[48], Arrays.copyOfRange(buffer.samples, 2000, 2048));
	}

	@Test
	void handlesSampleArrays() {
		float[] samples = SampleHelper.convertToFloatArray(Arrays.asList(2f, 4f, 6f, 8f));
		// From {2, 4, 6, 8}, arguments 1 and 2 give {4, 6}, and 3 and 2 throw.
		assertArrayEquals(new float[] { 4, 6 }, SampleHelper.splitSampleArray(samples, 1, 2));
		assertThrows(IllegalArgumentException.class, () -> SampleHelper.splitSampleArray(samples, 3, 2));
		// Linear map of min 2 to -1 and max 8 to 1: 4 becomes -1 + 2 * (4 - 2) / 6 = -1/3.
		SampleHelper.normalize(samples, -1, 1);
		assertArrayEquals(new float[] { -1, -1 / 3f, 1 / 3f, 1 }, samples, 1e-6f);
		assertArrayEquals(new float[] { 7, 7, 7 }, SampleHelper.createFloatArray(7, 3));
	}
}
