/*
 * A multipart file part that reports upload progress. Each writeTo wraps the target stream in a
 * counting stream, and every write through it passes the running byte count to the listener, if
 * one is set.
 */
package com.elbevik.android.net;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.content.FileBody;

public final class ProgressFileBody
extends FileBody {
	private ProgressFileBody.CountingOutputStream stream;
	private ProgressListener listener;
	
	public ProgressFileBody(File file, String mimeType) {
		super(file, mimeType);
	}

	public final void setListener(ProgressListener listener) {
		this.listener = listener;
	}

	// Writes the file through a stream that reports the bytes written so far.
	@Override
	public final void writeTo(OutputStream outstream) throws IOException {
		// A fresh stream per call restarts the count at 0, so a repeated write reports from the
		// start again.
		this.stream = new CountingOutputStream(outstream);
		super.writeTo(this.stream);
	}

	final class CountingOutputStream extends OutputStream {
		private OutputStream delegate;
		/**
		 * Total bytes written through this stream so far, not a percentage.
		 */
		private volatile int count;

		public CountingOutputStream(OutputStream out) {
			this.delegate = out;
			this.count = 0;
		}

		/**
		 * Runs only after the delegate write returns, so the reported count never includes bytes
		 * whose write threw.
		 */
		private void notifyProgress() {
			if (ProgressFileBody.this.listener != null)
				ProgressFileBody.this.listener.onProgress(this.count);
		}
		
		public final void close() throws IOException {
			this.delegate.close();
		}

		public final void flush() throws IOException {
			this.delegate.flush();
		}

		public final void write(int b) throws IOException {
			this.delegate.write(b);
			this.count += 1;
			notifyProgress();
		}

		public final void write(byte[] bytes) throws IOException {
			this.delegate.write(bytes);
			this.count += bytes.length;
			notifyProgress();
		}

		public final void write(byte[] bytes, int off, int len)
				throws IOException {
			this.delegate.write(bytes, off, len);
			this.count += len;
			notifyProgress();
		}
	}

}
