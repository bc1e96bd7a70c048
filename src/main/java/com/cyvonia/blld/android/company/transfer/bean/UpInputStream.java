/*
 * Wraps an upload stream to count bytes and report cumulative progress through FileListener after
 * each successful read. A cancel flag aborts the next read. Unlike MyInputStream, it keeps counts
 * as int and writes nothing to disk.
 */
package com.cyvonia.blld.android.company.transfer.bean;

import com.cyvonia.blld.android.company.transfer.inf.FileListener;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

public class UpInputStream extends FilterInputStream{
    /**
     * As ints, the counts hold at most Integer.MAX_VALUE bytes, about 2 GiB; past that the sum
     * wraps negative. A nonzero start lets counting continue from an earlier offset.
     */
    private int byteRead=0;
    /**
     * volatile so that setCancel from another thread is seen by the reading thread.
     */
    private volatile boolean cancel = false;
    private FileListener ossCallback;
    private int totalSize=0;
    private boolean start=true;
    public UpInputStream(InputStream mInputStream, FileListener ossCallback,int totalSize) {
        super(mInputStream);
        this.ossCallback=ossCallback;
        this.totalSize=totalSize;
    }
    
    public UpInputStream(InputStream mInputStream, FileListener ossCallback,int byteRead,int totalSize) {
    	super(mInputStream);
    	this.ossCallback=ossCallback;
    	this.totalSize=totalSize;
    	this.byteRead=byteRead;
    }
    @Override
    public int read() throws IOException {
        byte data[]=new byte[1];
        int len=this.read(data,0,1);
        if(len!=-1)
            return data[0] & 0xFF;
        return len;
    }
    @Override
    public int read(byte[] b) throws IOException {
        // FilterInputStream forwards this to read(b, 0, b.length), so progress is still reported.
        return super.read(b);
    }

    @Override
    public int read(byte[] b, int off, int len)//每次读到数据后，会调用此方法，任务不取消的话。
            throws IOException {
        if(cancel){
            // Closing and throwing makes a cancelled read fail, so the caller cannot take it for a
            // normal end of stream.
            super.close();
            throw new InterruptedIOException();
        }
        int l=super.read(b, off, len);
        if(l!=-1){
        	byteRead+=l;
        	// Progress is reported only when data arrived, never at end of stream.
        	this.ossCallback.onProgress(byteRead, totalSize);
        }
        return l;
    }

    @Override
    public long skip(long n) throws IOException {
        return super.skip(n);
    }


    public void stop() {
        this.start=false;
    }
    public void setCancel(boolean cancel){
        this.cancel=cancel;
    }
}
