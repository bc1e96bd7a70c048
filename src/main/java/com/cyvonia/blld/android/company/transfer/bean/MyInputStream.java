/*
 * Wraps a download stream to count bytes and report progress through FileListener after each
 * successful read. When built with a File, it also mirrors every byte read into that file,
 * starting at the resume offset. All reads funnel into read(byte[], int, int), where a cancel flag
 * set from another thread aborts with InterruptedIOException.
 */
package com.cyvonia.blld.android.company.transfer.bean;

import com.cyvonia.blld.android.company.transfer.inf.FileListener;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;

public class MyInputStream extends FilterInputStream {
	private long byteRead = 0;
	/**
	 * volatile so that setCancel from another thread is seen by the reading thread.
	 */
	private volatile boolean cancel = false;
	private FileListener ossCallback;
	private long totalSize = 0;
	private boolean start = true;
	private RandomAccessFile raf;
	private File file;
	public MyInputStream(InputStream mInputStream, FileListener ossCallback, int totalSize) {
		super(mInputStream);
		this.ossCallback = ossCallback;
		this.totalSize = totalSize;
	}

	public MyInputStream(InputStream mInputStream, FileListener ossCallback, long byteRead, long totalSize) {
		super(mInputStream);
		this.ossCallback = ossCallback;
		this.totalSize = totalSize;
		this.byteRead = byteRead;
	}

	public MyInputStream(InputStream mInputStream, FileListener ossCallback, long byteRead, long totalSize, File file) {
		super(mInputStream);
		this.ossCallback = ossCallback;
		this.totalSize = totalSize;
		this.byteRead = byteRead;
		this.file = file;
		try {
			// Mode rwd writes content to storage synchronously on each write. Seeking to byteRead
			// continues after bytes already saved, e.g. resuming at 4096 writes the next chunk
			// there. If opening fails, raf stays null and reads go on without writing the file.
			this.raf = new RandomAccessFile(file, "rwd");
			raf.seek(byteRead);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int read() throws IOException {
		byte data[] = new byte[1];
		int len = read(data, 0, 1);
		if (len != -1)
			return data[0] & 0xFF;
		return len;
	}

	@Override
	public int read(byte[] b) throws IOException {
		// FilterInputStream.read(byte[]) calls read(b, 0, b.length), so this still counts, mirrors
		// and reports.
		return super.read(b);
	}

	@Override
	public int read(byte[] b, int off, int len)// 每次读到数据后，会调用此方法，任务不取消的话。
			throws IOException {
		if (cancel) {
			close();
			throw new InterruptedIOException();
		}
		int l = super.read(b, off, len);
		if (l != -1) {
			byteRead += l;
			if (raf != null) {
				raf.write(b, off, l);
			}
			// Progress is cumulative including the start offset, e.g. resuming at 1000 and reading
			// 500 reports 1500.
			ossCallback.onProgress(byteRead, totalSize);
		}else{
			if (raf!=null) {
				raf.close();
			}
		}
		return l;
	}

	@Override
	public long skip(long n) throws IOException {
		return super.skip(n);
	}

	public void stop() {
		this.start = false;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	@Override
	public void close() throws IOException {
		try {
			if (raf != null) {
				raf.close();
			}
		} finally {
			super.close();
		}
	}
}
