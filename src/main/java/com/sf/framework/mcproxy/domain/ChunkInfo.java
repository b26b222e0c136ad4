/*
 * Holds the figures for one chunk id; MCStats.setChunks fills it, and MCStats.getChunksSize sums
 * getTotalSize over all its entries.
 */
package com.sf.framework.mcproxy.domain;

import java.io.Serializable;

public class ChunkInfo implements Serializable{
	private static final long serialVersionUID = 7241723266703855170L;
	
	private int id;
	private long size;
	private int used_chucks;
	private int chunks_per_page;
	private int total_chunks;
	public int getChunks_per_page() {
		return chunks_per_page;
	}
	public void setChunks_per_page(int chunks_per_page) {
		this.chunks_per_page = chunks_per_page;
	}
	public int getTotal_chunks() {
		return total_chunks;
	}
	public void setTotal_chunks(int total_chunks) {
		this.total_chunks = total_chunks;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public long getSize() {
		return size;
	}
	public void setSize(long size) {
		this.size = size;
	}
	public int getUsed_chucks() {
		return used_chucks;
	}
	public void setUsed_chucks(int used_chucks) {
		this.used_chucks = used_chucks;
	}
	/**
	 * Product of size and used_chucks, done as long multiplication; for example, size 96 with 10
	 * used chunks gives 960.
	 */
	public long getTotalSize() {
		return size * used_chucks;
	}
}
