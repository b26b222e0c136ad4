package com.sf.framework.mcproxy.domain;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Stats for the server at address, plus per-chunk-id details. The boxed counters stay null until
 * set.
 */
public class MCStats implements Serializable{
	private static final long serialVersionUID = 580853748150840034L;
	private String address;
	/** Current number of items stored */
	private Integer curr_items;
	/** Current number of bytes used to store items */
	private Long bytes;

	/** Number of bytes read by this server from network */
	private Long bytes_read;
	/** Number keys that have been requested and not found */
	private Long get_misses;
	/** Number deletions reqs for missing keys */
	private Long delete_misses;
	/** Number of bytes sent by this server to network */
	private Long bytes_written;
	/** get operation */
	private Long cmd_get;
	/** set operation */
	private Long cmd_set;
	/** Number of bytes to use to store items. */
	private Long limit_maxbytes;

	private Map<Integer, ChunkInfo> chunks = new HashMap<Integer, ChunkInfo> ();

	public Long getLimit_maxbytes() {
		return limit_maxbytes;
	}

	public void setLimit_maxbytes(Long limit_maxbytes) {
		this.limit_maxbytes = limit_maxbytes;
	}

	public Long getCmd_get() {
		return cmd_get;
	}

	public void setCmd_get(Long cmd_get) {
		this.cmd_get = cmd_get;
	}

	public Long getCmd_set() {
		return cmd_set;
	}

	public void setCmd_set(Long cmd_set) {
		this.cmd_set = cmd_set;
	}

	public MCStats() {
	}

	public Integer getCurr_items() {
		return this.curr_items;
	}

	public void setCurr_items(Integer curr_items) {
		this.curr_items = curr_items;
	}

	public Long getBytes() {
		return this.bytes;
	}

	public void setBytes(Long bytes) {
		this.bytes = bytes;
	}

	public Long getBytes_read() {
		return bytes_read;
	}

	public void setBytes_read(Long bytes_read) {
		this.bytes_read = bytes_read;
	}

	public Long getGet_misses() {
		return get_misses;
	}

	public void setGet_misses(Long get_misses) {
		this.get_misses = get_misses;
	}

	public Long getDelete_misses() {
		return delete_misses;
	}

	public void setDelete_misses(Long delete_misses) {
		this.delete_misses = delete_misses;
	}

	public Long getBytes_written() {
		return bytes_written;
	}

	public void setBytes_written(Long bytes_written) {
		this.bytes_written = bytes_written;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
	
	/**
	 * Sum of size times used_chucks over all chunks; 0 when none were set. For example, chunks
	 * (96, 10) and (120, 5) give 960 + 600 = 1560.
	 */
	public long getChunksSize(){
		long size = 0;
		for(int id:chunks.keySet()){
			ChunkInfo info = chunks.get(id);
			size += info.getTotalSize();
		}
		return size;
	}
	
	/**
	 * Creates the entry on the first call for an id. Only positive arguments overwrite, so
	 * repeated calls for the same id can each fill in some fields. A field never given a positive
	 * value stays 0.
	 */
	public void setChunks(int id, long size, int used_chucks, int chunks_per_page, int total_chunks){
		ChunkInfo info = chunks.get(id);
		if(null==info){
			info = new ChunkInfo();
			info.setId(id);
			chunks.put(id, info);
		}
		if(size>0){
			info.setSize(size);
		}
		if(used_chucks>0){
			info.setUsed_chucks(used_chucks);
		}
		if(chunks_per_page>0){
			info.setChunks_per_page(chunks_per_page);
		}
		if(total_chunks>0){
			info.setTotal_chunks(total_chunks);
		}
	}
	
}
