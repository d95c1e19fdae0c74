import java.io.IOException;
import java.io.InputStream;

import com.jcraft.jzlib.JZlib;
import com.jcraft.jzlib.ZStream;

/**
 * An input stream that inflates a compressed block of another stream: a gzip
 * response body, or a compressed block of the server's page stream (gzip or
 * zlib). At most chunkLength bytes of the source are read. The header is
 * recognised on the first read; data without a gzip or zlib header is taken as
 * raw deflate data.
 */
public final class ChunkInputStream extends InputStream {
	/**
	 * Most bytes of the source that belong to this block; set after the stream
	 * is created.
	 */
	public int chunkLength = Integer.MAX_VALUE;

	/**
	 * Bytes of the source read so far.
	 */
	public int chunkRead = 0;

	/**
	 * The compressed stream.
	 */
	private InputStream source = null;

	/**
	 * The inflater, created on the first read.
	 */
	private ZStream inflater = null;

	/**
	 * Compressed bytes read from the source.
	 */
	private byte[] buffer = new byte[1024];

	private byte[] single = new byte[1];

	/**
	 * Set at the end of the compressed data or of the block.
	 */
	private boolean finished = false;

	public ChunkInputStream(InputStream source) {
		this.source = source;
	}

	public final int read() throws IOException {
		// Masking with 0xff keeps bytes 128..255 positive, so 0xff reads as 255 and not as -1, the
		// end-of-stream value.
		return read(single, 0, 1) == 1 ? single[0] & 0xff : -1;
	}

	public final int read(byte[] b, int off, int len) throws IOException {
		// begin runs before the length check, so even a zero-length first read takes the header
		// from the source.
		if (inflater == null) {
			begin();
		}
		if (len <= 0) {
			return 0;
		}
		if (finished) {
			return -1;
		}
		inflater.next_out = b;
		inflater.next_out_index = off;
		inflater.avail_out = len;
		for (;;) {
			int err = inflater.inflate(JZlib.Z_NO_FLUSH);
			int n = len - inflater.avail_out;
			if (err == JZlib.Z_STREAM_END) {
				finished = true;
				// The last bytes inflated are returned with the end mark; every later read returns
				// -1.
				return n > 0 ? n : -1;
			}
			// Z_BUF_ERROR with no input left only means more input is needed. With input still
			// waiting, it is a real error.
			if (err != JZlib.Z_OK && (err != JZlib.Z_BUF_ERROR || inflater.avail_in > 0)) {
				throw new IOException(inflater.msg);
			}
			if (n > 0) {
				return n;
			}
			// Input is refilled only once the inflater has used all of it. The loop then inflates
			// again instead of returning 0.
			if (inflater.avail_in == 0) {
				int count = readSource(buffer, buffer.length);
				if (count <= 0) {
					finished = true;
					return -1;
				}
				inflater.next_in = buffer;
				inflater.next_in_index = 0;
				inflater.avail_in = count;
			}
		}
	}

	/**
	 * Skips n bytes of the source, normally the rest of this block.
	 */
	public final void skipRemaining(int n) throws IOException {
		while (n > 0) {
			int count = source.read(buffer, 0, n < buffer.length ? n : buffer.length);
			if (count <= 0) {
				return;
			}
			// Skipped bytes count toward chunkRead, so the block's limit stays right for the
			// stream that follows.
			chunkRead += count;
			n -= count;
		}
	}

	public final void close() throws IOException {
		finished = true;
		if (inflater != null) {
			inflater.inflateEnd();
		}
		source.close();
	}

	/**
	 * Reads the gzip or zlib header and starts a raw inflater on the data after
	 * it.
	 */
	private void begin() throws IOException {
		int count = 0;
		inflater = new ZStream();
		// nowrap is true: the inflater takes raw deflate data with a 32 KB window, because the
		// gzip or zlib header is read by hand below. No trailer checksum is checked.
		inflater.inflateInit(15, true);
		int b0 = nextByte();
		int b1 = nextByte();
		if (b0 == 0x1f && b1 == 0x8b) {
			// gzip: method, flags, time (4 bytes), extra flags and OS, then the
			// optional extra field, name, comment and header CRC
			nextByte();
			int flags = nextByte();
			for (int i = 0; i < 6; i++) {
				nextByte();
			}
			if ((flags & 4) != 0) {
				// XLEN is little-endian. For example, bytes 0x06 0x00 give 6 extra bytes to skip.
				int n = nextByte() | (nextByte() << 8);
				while (n-- > 0 && nextByte() >= 0) {
				}
			}
			if ((flags & 8) != 0) {
				// The name and the comment end at a zero byte. An end of data (-1) also stops the
				// loop.
				while (nextByte() > 0) {
				}
			}
			if ((flags & 16) != 0) {
				while (nextByte() > 0) {
				}
			}
			if ((flags & 2) != 0) {
				nextByte();
				nextByte();
			}
		} else if (b0 < 0 || b1 < 0 || (b0 & 0x0f) != 8 || ((b0 << 8) | b1) % 31 != 0) {
			// no zlib header either: the bytes read are raw deflate data
			if (b0 >= 0) {
				// The two bytes already read are put back at the start of buffer, so the inflater
				// sees the whole raw stream.
				buffer[count++] = (byte) b0;
			}
			if (b1 >= 0) {
				buffer[count++] = (byte) b1;
			}
		}
		inflater.next_in = buffer;
		inflater.next_in_index = 0;
		inflater.avail_in = count;
	}

	/**
	 * Reads one byte of this block of the source.
	 * @return the byte, or -1 at the end of the block or the source
	 */
	private int nextByte() throws IOException {
		// Never reads past the block, so the bytes after it stay in the source for the next
		// reader.
		if (chunkRead >= chunkLength) {
			return -1;
		}
		int b = source.read();
		if (b >= 0) {
			chunkRead++;
		}
		return b;
	}

	/**
	 * Reads up to len bytes of this block of the source.
	 * @return the number of bytes read, or -1 at the end of the block
	 */
	private int readSource(byte[] b, int len) throws IOException {
		int left = chunkLength - chunkRead;
		if (left <= 0) {
			return -1;
		}
		// Reads no more than is left of the block. For example, chunkLength 3000 with chunkRead
		// 2500 reads at most 500 bytes.
		int count = source.read(b, 0, len < left ? len : left);
		if (count > 0) {
			chunkRead += count;
		}
		return count;
	}
}
