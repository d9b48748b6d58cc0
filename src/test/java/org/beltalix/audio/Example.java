package org.beltalix.audio;

import org.beltalix.audio.decoder.Decoder;
import org.beltalix.audio.decoder.DecoderFactory;
import org.beltalix.audio.util.Band;

/**
 * The start of this library: prints the bpm and the peaks of an audio file, over the whole
 * spectrum or, given two frequencies in Hz, over that band.
 * 
 */
public class Example {

	public static void main(String[] args) throws Exception {
		if (args.length != 1 && args.length != 3) {
			System.err.println("Usage: Example <file.wav|.mp3|.ogg> [lowHz highHz]");
			System.exit(1);
		}
		Decoder decoder = DecoderFactory.create(args[0]);
		AudioProcessor processor = args.length == 3
				? new AudioProcessor(decoder, new Band(Float.parseFloat(args[1]), Float.parseFloat(args[2])))
				: new AudioProcessor(decoder);
		processor.calculate();

		float[] peaks = processor.getPeaks();
		int count = 0;
		StringBuilder times = new StringBuilder();
		for (int i = 0; i < peaks.length; i++) {
			if (peaks[i] > 0) {
				count++;
				times.append(String.format(" %.3f", i * processor.getBufferSize() / processor.getSamplingRate()));
			}
		}
		System.out.printf("BPM: %.1f%nPeaks: %d%nPeak times (s):%s%n", processor.getBpm(), count, times);
	}
}
