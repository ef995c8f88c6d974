package com.st.files;

/**
 * One partition of an MPU target, as its DFU alternate settings describe it
 */
public class PartitionInfo {
	public int partId;
	public int partSize;
	public String partitionName;
	public String partSizeUnit;
	public String accessRights;
}
