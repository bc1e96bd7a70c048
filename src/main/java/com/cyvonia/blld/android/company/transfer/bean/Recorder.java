/*
 * Serializable record of a multipart upload that can be resumed. It holds the upload id, the next
 * block number, the start offset, the file's last-modified time, a block size, a maximum length
 * and a list of part number and etag pairs. It only stores values; all logic lives in its callers.
 */
package com.cyvonia.blld.android.company.transfer.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class Recorder implements Serializable{

	private static final long serialVersionUID = 5596030688002716705L;
	/**
	 * 上传需要的uploadId
	 * */
	private String uploadId;

	/**
	 * 当前需要上传的分块号
	 * */
	private int currentBlock;

	/**
	 * 上传起始偏移量
	 * */
	private long offset;

	/**
	 * 文件的最后修改时间戳
	 * */
	private long lastModify;
	
	/**
	 * Entries pair a part number with its etag, in whatever order and with whatever duplicates
	 * callers add.
	 */
	private ArrayList<UploadPart> uploadParts;
	
	private int blockSize;
	
	private long maxLength;

	
	
	public int getBlockSize() {
		return blockSize;
	}



	public void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}



	public long getMaxLength() {
		return maxLength;
	}



	public void setMaxLength(long maxLength) {
		this.maxLength = maxLength;
	}



	/**
	 * Starting with an empty list means getUploadParts returns null only after
	 * setUploadParts(null).
	 */
	public Recorder(){
		setUploadParts(new ArrayList<Recorder.UploadPart>());
	}

	public String getUploadId() {
		return uploadId;
	}

	public void setUploadId(String uploadId) {
		this.uploadId = uploadId;
	}

	public int getCurrentBlock() {
		return currentBlock;
	}

	public void setCurrentBlock(int currentBlock) {
		this.currentBlock = currentBlock;
	}

	public long getOffset() {
		return offset;
	}

	public void setOffset(long offset) {
		this.offset = offset;
	}

	public long getLastModify() {
		return lastModify;
	}

	public void setLastModify(long lastModify) {
		this.lastModify = lastModify;
	}
	/**
	 * Returns the field itself, so adding to the returned list changes this record.
	 */
	public ArrayList<UploadPart> getUploadParts() {
		return uploadParts;
	}

	public void setUploadParts(ArrayList<UploadPart> uploadParts) {
		this.uploadParts = uploadParts;
	}

	/**
	 * Serializable too, since Java serialization of Recorder needs every element of its list to be
	 * serializable.
	 */
	public static class UploadPart implements Serializable{
		private static final long serialVersionUID = -4327817354032990900L;

		private int partNum;
		private String etag;
		
		public UploadPart(int partNum,String etag){
			this.setPartNum(partNum);
			this.setEtag(etag);
		}

		public int getPartNum() {
			return partNum;
		}

		public void setPartNum(int partNum) {
			this.partNum = partNum;
		}

		public String getEtag() {
			return etag;
		}

		public void setEtag(String etag) {
			this.etag = etag;
		}
	}

}
