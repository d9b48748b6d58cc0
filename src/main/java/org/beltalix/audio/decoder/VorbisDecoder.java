package org.beltalix.audio.decoder;

import java.io.IOException;
import java.io.InputStream;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

/**
 * Decodes Ogg Vorbis with JOrbis: pages are synced from the stream, packets taken from the pages,
 * the three header packets read and every other packet synthesized into samples.
 * 
 */
public class VorbisDecoder extends AbstractDecoder {

	private InputStream is;
	private SyncState syncState = new SyncState();
	private StreamState streamState = new StreamState();
	private Page page = new Page();
	private Packet packet = new Packet();
	private Info info = new Info();
	private DspState dspState = new DspState();
	private Block block = new Block(dspState);
	private float[][][] pcm = new float[1][][];
	private int[] index;
	private long position;
	// The granule position of the last page: the frame count of the whole stream.
	private long end = Long.MAX_VALUE;

	public VorbisDecoder(InputStream is) throws Exception {
		this.is = is;
		Comment comment = new Comment();
		info.init();
		comment.init();
		for (int i = 0; i < 3; i++) {
			if (!readPacket() || info.synthesis_headerin(comment, packet) < 0) {
				throw new IOException("Not an Ogg Vorbis stream");
			}
		}
		dspState.synthesis_init(info);
		block.init(dspState);
		channels = info.channels;
		samplingRate = info.rate;
		index = new int[channels];
	}

	private boolean readPacket() throws IOException {
		while (streamState.packetout(packet) != 1) {
			while (syncState.pageout(page) != 1) {
				int offset = syncState.buffer(4096);
				int length = is.read(syncState.data, offset, 4096);
				if (length <= 0) return false;
				syncState.wrote(length);
			}
			if (page.bos() != 0) streamState.init(page.serialno());
			if (page.eos() != 0) end = page.granulepos();
			streamState.pagein(page);
		}
		return true;
	}

	protected int readFrames(float[] samples, int count) throws IOException {
		int read = 0;
		while (read < count) {
			// The last packet is padded to a whole block; the frames past the end are dropped.
			int available = (int) Math.min(dspState.synthesis_pcmout(pcm, index), Math.min(count - read, end - position));
			if (available > 0) {
				for (int i = 0; i < available; i++) {
					for (int j = 0; j < channels; j++) {
						// Vorbis may overshoot a little; samples stay in -1..1.
						samples[(read + i) * channels + j] = Math.max(-1, Math.min(1, pcm[0][j][index[j] + i]));
					}
				}
				dspState.synthesis_read(available);
				read += available;
				position += available;
			} else if (!readPacket()) {
				break;
			} else if (block.synthesis(packet) == 0) {
				dspState.synthesis_blockin(block);
			}
		}
		return read;
	}
}
