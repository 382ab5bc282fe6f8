/*
 * Holds a file path and a start/end byte pair. clone builds a new instance from the same three
 * values, dispose clears the path, and deletePartFile removes the file at that path if it exists,
 * so it must run before dispose.
 */
package com.norneren.HighSpeedDownloader.downloader;

import java.io.File;

/**
 * 再開用のデータ
 */
public class ResumeData {

	public String download_path;
	public long startByte,endByte;

	public ResumeData(String download_path,long startByte,long endByte){
    	this.download_path=download_path;
    	this.startByte=startByte;
    	this.endByte=endByte;
    }

	public void dispose(){
		download_path=null;
	}

	@Override
	public ResumeData clone(){
		return new ResumeData(download_path,startByte,endByte);
	}

	public void deletePartFile(){
		File file=new File(download_path);
		if(file.exists()) file.delete();
	}
}
