/*
 * Wraps another stream and counts the bytes its callers ask for, so that available() can report
 * what is left of a fixed limit. Every read, skip, mark and reset is passed straight to the
 * wrapped stream. This class only keeps its count in step, and reset restores the count that mark
 * saved.
 */
package imaging;

import java.io.IOException;
import java.io.InputStream;

public class LimitedInputStream extends InputStream {

	private long bytesRead;
	private long markedBytesRead;
	private final long limit;
	private final InputStream wrapped;

	public LimitedInputStream(InputStream wrapped, long limit) {
		this.wrapped = wrapped;
		this.limit = limit;
	}

	@Override
	public synchronized int available() {
		// Returns the limit minus the counted bytes, narrowed to int. With a limit of 1000 and 300
		// counted, it returns 700.
		return (int) (this.limit - this.bytesRead);
	}

	@Override
	public void close() throws IOException {
		this.wrapped.close();
	}

	@Override
	public void mark(int readlimit) {
		this.markedBytesRead = this.bytesRead;
		this.wrapped.mark(readlimit);
	}

	@Override
	public int read() throws IOException {
		// Each call adds one to the count before delegating.
		++this.bytesRead;
		return this.wrapped.read();
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		// The count grows by the requested length, whatever number the wrapped read returns.
		this.bytesRead += length;
		return this.wrapped.read(buffer, offset, length);
	}

	@Override
	public synchronized void reset() throws IOException {
		// Returns the count to where it stood at mark, along with the wrapped stream's reset.
		this.bytesRead = this.markedBytesRead;
		this.wrapped.reset();
	}

	@Override
	public long skip(long n) throws IOException {
		// As in read, the requested n is added to the count, not the number the wrapped skip
		// returns.
		this.bytesRead += n;
		return this.wrapped.skip(n);
	}
}
