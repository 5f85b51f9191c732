/*
 * Runs one download worker that shares a blocking queue of groups with sibling workers: it takes a
 * group, pulls its next URL, puts the group back so others can serve its remaining URLs, and
 * handles that URL. A URL already in the file cache is answered from it; otherwise it is fetched
 * over HTTP into a cache file or a byte array and checked against Content-Length. Results go to
 * the parent downloader's handler as messages. checkGroupAndCancel, called from another thread,
 * cancels the current URL through the shared mCurGroup and mCancelCurrentUrl fields. Interruption,
 * a missing SD card, lack of space or a write failure end the worker.
 */
package com.galtero.origin;

import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.galtero.GalteRoApplication;
import com.galtero.db.LocalPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;

class ParallelDownload extends Thread 
{
	/**
	 * The handler is captured once here, and the 64 KiB read buffer belongs to this thread and is
	 * reused for every URL.
	 */
	public ParallelDownload(ParallelDownloader parent, LinkedBlockingQueue<Group> groups)
	{
		mGroups = groups;
		mParentHandler = parent.getLocalHandler();
		mParent = parent;
		mCurGroup = null;
		mHttpReadBuffer = new byte[HTTPREADBUFFERSIZE];
	}
	
	/**
	 * Called from other threads. mCurGroup is read once into a local so the null check and the id
	 * check see the same group even if the worker moves on meanwhile. It only raises the flag; the
	 * worker checks it after connecting, after reading the response code and before each read.
	 */
	public void checkGroupAndCancel(int groupId)
	{
		Group group = mCurGroup;
		if(group == null) return;
		synchronized(group)
		{
			if(group.getId() == groupId) mCancelCurrentUrl = true;
		}
	}
	
	@Override
	public void run()
	{
		String url;
		String cookieString;
		InputStream httpStream;
		StringBuilder debugLog = new StringBuilder();
		String threadName = this.getName();
		byte[] memoryData = null;
		int buffSize;
		int buffLevel;
		int contentLength;
		int httpResponseCode;
		boolean errorLoadingFile;
		FileOutputStream os;
		String local, tlocal;
		int totalRead;
		boolean outputError;
		boolean isConnectionSuccessfull;
		boolean isHTTPReadSuccessful;
		boolean storeToTemporaryThenRename;
		boolean storeFile;
		
		FileCache.CachedFileInfo cacheInfo;
		HttpURLConnection urlConn;
		
		contentLength = -1;
		httpResponseCode = -1;
		cacheInfo = null;
		urlConn = null;
		httpStream = null;
		
		GalteRoApplication app = GalteRoApplication.getInstance();
		FileCache cache = app.getFileCacheInstance();
		boolean storeOnSD = LocalPreferences.getInstance().isSDCardUsed();
		
	grouploop:
		while(!this.isInterrupted())
		{
			// Blocks until a group is available; an interrupt while waiting ends the worker.
			try { mCurGroup = mGroups.take(); }
			catch (InterruptedException e) { break; }
			// Clears any cancel left from an earlier URL.
			mCancelCurrentUrl = false;
			
			url = mCurGroup.getNextUrl();
			cookieString = mCurGroup.getCookieString();
			// A group with no URL left is not put back, so it leaves the queue here.
			if(url == null) continue;

			try
			{
				// put the group back so other threads can take its remaining urls
				mGroups.put(mCurGroup);
				// When storage on the SD card is configured but the card is not mounted, the
				// parent is told, the application is finished and this worker stops.
				if(!isExternalStoragePresent() && storeOnSD)
				{
					if(mParentHandler != null)
					{
						mParentHandler.obtainMessage(ParallelDownloader.MSG_ERROR_NOSDCARD, 0, 0, null).sendToTarget();
					}
					app.finishAll(-1);
					break;
				}
				
				errorLoadingFile = false;
				cacheInfo = null;
				// Memory loads skip the cache lookup and always download.
				if(!mCurGroup.isLoadToMemory())
				{
					cacheInfo = cache.checkFile(url);
				}
				outputError = false;
				isHTTPReadSuccessful = false;
				storeToTemporaryThenRename = false;
				storeFile = false;

				totalRead = 0;
				local = null;
				tlocal = null;

				debugLog.setLength(0);
				debugLog.append("URL '" + url + "'\n");
				debugLog.append("Cache info " + (cacheInfo != null ? 
						"exists, file in " + (cacheInfo.getPersistentCacheFlag() == false ? "temporary" : "persistent") + " cache" : "not exists") + "\n");
				// A file sitting in the temporary cache is dropped and downloaded again when the
				// group wants a cacheable, non-temporary copy.
				if(cacheInfo != null && !cacheInfo.getPersistentCacheFlag() && mCurGroup.isCacheable() && !mCurGroup.isTemporaryCached())
				{
					cache.drop(cacheInfo);
					cacheInfo = null;
				}
				// A cache hit needs no network: the cached file name is reported as the result.
				if(cacheInfo != null)
				{
					local = cacheInfo.getFileName();
				}
				else
				{
					isConnectionSuccessfull = false;
					urlConn = null;
					contentLength = -1;
					httpResponseCode = -1;
					os = null;
					isHTTPReadSuccessful = true;
					totalRead = 0;
					
					// Without connectivity the URL fails at once, with no connection attempt.
					if(!mParent.getConnectivityMonitor().isConnected()) errorLoadingFile = true;
					
					if(!errorLoadingFile)
					{
						try
						{
							urlConn = (HttpURLConnection) new URL(url).openConnection();
							if(cookieString != null)
							{
								urlConn.setRequestProperty ("Cookie", cookieString);
								debugLog.append("Setting cookie\n");
							}
							urlConn.setAllowUserInteraction(false);
							urlConn.setConnectTimeout(10000);
							urlConn.setRequestProperty("Accept-Encoding", "");
							urlConn.setRequestProperty("Accept", "*, */*");
							urlConn.setDoOutput(false);
							urlConn.setDoInput(true);
							urlConn.connect();
						}
						catch(Throwable e)
						{
							errorLoadingFile = true;
						}
					}
					// A cancel here drops the URL without any message to the parent.
					if(mCancelCurrentUrl)
					{
						mCancelCurrentUrl = false;
						debugLog.append("Cancel detected while connecting\n");
						if(urlConn != null) urlConn.disconnect();
						continue;
					}
	
					if(!errorLoadingFile)
					{
						try
						{
							// Any failure reading the status, length or stream marks the URL as
							// failed; the length is -1 when the server sends none.
							httpResponseCode = urlConn.getResponseCode();
							contentLength = urlConn.getContentLength();
							httpStream = urlConn.getInputStream();
							isConnectionSuccessfull = true;
						}
						catch(Exception e)
						{
							errorLoadingFile = true;
						}
					}
					
					// Space is checked only when the length is known; too little space reports
					// MSG_INSUFFICIENTSTORAGE and ends this worker.
					if(contentLength > 0)
					{
						if(!cache.isFreeSpaceOnStorage(contentLength, !mCurGroup.isTemporaryCached()))
						{
							urlConn.disconnect();
							mParentHandler.obtainMessage(ParallelDownloader.MSG_INSUFFICIENTSTORAGE).sendToTarget();
							break grouploop;
						}
					}
						
					if(mCancelCurrentUrl)
					{
						mCancelCurrentUrl = false;
						if(urlConn != null) urlConn.disconnect();
						debugLog.append("Cancel detected while response code reading\n");
						continue;
					}
					
					// Only a 200 response is stored; any other code counts as a failed download.
					if(!errorLoadingFile && httpResponseCode == HttpURLConnection.HTTP_OK)
					{
						debugLog.append("Server response code " + httpResponseCode + "\n");
						storeFile = true;
					}
					else errorLoadingFile = true;
					debugLog.append("storeFile==" + storeFile + "\n");
					if(storeFile)
					{
						outputError = false;
						if(!mCurGroup.isLoadToMemory())
						{
							// The entry is persistent unless the group is temporary-cached; its
							// file name is the destination.
							cacheInfo = cache.new CachedFileInfo(mCurGroup.getIssueId(), !mCurGroup.isTemporaryCached(), url);
							local = cacheInfo.getFileName();
							debugLog.append("Local: " + local + "\n");
							File oFile;
		
							// With the flag false, as set earlier in this iteration, data is
							// written straight to the final file name.
							if(storeToTemporaryThenRename)
							{
								tlocal = local + "_tmp";
								oFile = new File(tlocal);
							}
							else oFile = new File(local);
							
							// An existing file at that name is deleted so no old content remains
							// under it.
							if(oFile.exists()) oFile.delete();
							
							os = null;
							try 
							{
								os = new FileOutputStream(oFile);
							} 
							catch (FileNotFoundException e1) 
							{ 
								errorLoadingFile = true;
								outputError = true;
							}
							
							// Each read fills the free tail of the buffer, and a full buffer is
							// written out. For a 100000-byte body, 65536 bytes are written when
							// the buffer fills, then the remaining 34464 collect until read
							// returns -1 and are flushed below.
							buffLevel = 0;
		// fill the buffer and flush it to the file whenever it is full
		readloop:
							while(!errorLoadingFile && !isInterrupted() && !mCancelCurrentUrl)
							{
								buffSize = -1;
								try
								{
									buffSize = httpStream.read(mHttpReadBuffer, buffLevel, HTTPREADBUFFERSIZE - buffLevel);
								}
								catch(IOException e)
								{
									// buffSize is already -1 here, so a read error leads to the
									// flush-and-break branch that writes any buffered bytes.
									if(buffLevel > 0) buffSize = -1;
									isHTTPReadSuccessful = false;
									errorLoadingFile = true;
								}
								// End of stream or an interrupt flushes whatever is buffered
								// before leaving the loop.
								if(buffSize < 0 || isInterrupted())
								{
									if(buffLevel > 0)
									{
										try
										{
											os.write(mHttpReadBuffer, 0, buffLevel);
										}
										catch(IOException e)
										{
											errorLoadingFile = true;
											outputError = true;
										}
									}
									break;
								}
								buffLevel += buffSize;
								totalRead += buffSize;
								
								if(buffLevel == HTTPREADBUFFERSIZE)
								{
									try
									{
										os.write(mHttpReadBuffer);
										buffLevel = 0;
									}
									catch(IOException e)
									{
										errorLoadingFile = true;
										outputError = true;
										break readloop;
									}
								}
							}
							
							if(mCancelCurrentUrl) debugLog.append("Cancel flag set, Content-Length==" + contentLength + ", currently read " + totalRead + " bytes\n");
							// The stream is closed on success and failure alike; a failed close
							// counts as a write error.
							if(os != null)
							{
								try
								{
									os.close();
								}
								catch(Exception e)
								{
									errorLoadingFile = true;
									outputError = true;
								}
							}
							// A byte count differing from Content-Length, or a cancel, fails the
							// download, as a failed read already has. When the length is unknown
							// only the cancel counts here.
							if((contentLength >= 0 && contentLength != totalRead) || mCancelCurrentUrl)
							{
								isHTTPReadSuccessful = false;
								errorLoadingFile = true;
							}
			
							// On success the entry records its size, takes the group's issue id
							// when persistent, and joins the cache only for cacheable groups; on
							// failure the partial file is deleted.
							if(!errorLoadingFile)
							{
								if(storeToTemporaryThenRename)
								{
									if(!oFile.renameTo(new File(local)))
									{
										Log.e(threadName, "Error renaming files:");
										Log.e(threadName, tlocal);
										Log.e(threadName, local);
									}
								}
								cacheInfo.updateFileSize();
								if(!mCurGroup.isTemporaryCached()) cacheInfo.setIssueId(mCurGroup.getIssueId());
								if(mCurGroup.isCacheable()) cache.storeFileInCache(cacheInfo);
							}
							else
							{
								if(!storeToTemporaryThenRename)
								{
									if(oFile.exists()) oFile.delete();
								}
								// No entry was stored for the failed download.
								cacheInfo = null;
							}
						}
						else
						{
							debugLog.append("Content will be placed into RAM\n");
							ByteArrayOutputStream memoryOutStream;
							// When the length is known the array starts at that capacity, so it
							// need not grow.
							if(contentLength <= 0) memoryOutStream = new ByteArrayOutputStream();
							else memoryOutStream = new ByteArrayOutputStream(contentLength);
		
							buffLevel = 0;
		
		readloop:
							while(!errorLoadingFile && !isInterrupted() && !mCancelCurrentUrl)
							{
								buffSize = -1;
								try
								{
									buffSize = httpStream.read(mHttpReadBuffer, buffLevel, HTTPREADBUFFERSIZE - buffLevel);
								}
								catch(IOException e)
								{
									if(buffLevel > 0) buffSize = -1;
									isHTTPReadSuccessful = false;
									errorLoadingFile = true;
								}
								if(buffSize < 0 || isInterrupted())
								{
									// ByteArrayOutputStream.write with offset and length throws no
									// IOException, so no try is needed here.
									if(buffLevel > 0) memoryOutStream.write(mHttpReadBuffer, 0, buffLevel);
									break;
								}
								buffLevel += buffSize;
								totalRead += buffSize;
								
								if(buffLevel == HTTPREADBUFFERSIZE)
								{
									try
									{
										// write(byte[]) is declared by OutputStream to throw
										// IOException, hence the try even for a memory stream.
										memoryOutStream.write(mHttpReadBuffer);
										buffLevel = 0;
									}
									catch(IOException e)
									{
										errorLoadingFile = true;
										break readloop;
									}
								}
							}
							
							if(mCancelCurrentUrl) debugLog.append("Cancel flag set, Content-Length==" + contentLength + ", currently read " + totalRead + " bytes\n");
							// A byte count differing from Content-Length fails the load, as for a file.
							if(contentLength >= 0 && contentLength != totalRead) errorLoadingFile = true;
							if(!errorLoadingFile)
							{
								memoryData = memoryOutStream.toByteArray();
							}
							else memoryData = null;
							try
							{
								memoryOutStream.close();
							}
							catch(IOException e) { }
						}
					}
						
					if(isInterrupted()) debugLog.append("Interrupted on read operation\n");
					if(isHTTPReadSuccessful)
					{
						debugLog.append("Read OK, length " + (contentLength < 0 ? totalRead : contentLength) + " bytes\n");
					}
					else
					{
						debugLog.append("Read fail, length on server " + contentLength + " bytes, arrived " + totalRead + " bytes\n");
					}
					// The stream is closed and the connection released only when a connection was
					// fully established.
					if(isConnectionSuccessfull == true)
					{
						if(httpStream != null)
						{
							try { httpStream.close(); }
							catch(IOException e) { }
						}
						if(urlConn != null) urlConn.disconnect();
					}
					if(errorLoadingFile && (cacheInfo != null))
					{
						local = cacheInfo.getFileName();
						errorLoadingFile = false;
					}
					if(outputError) debugLog.append("Write to output file fails.\n");
				}
				// One log entry per URL, built up in debugLog during the steps above.
				Log.i(threadName, debugLog.toString());
				// A write error is not reported per URL; it ends the worker after the message
				// below.
				if(!outputError)
				{
					// A worker interrupted by the downloader's shutdown reports nothing: its read
					// may have been cut short, and its results are for listeners gone.
					if(mParentHandler != null && !mCancelCurrentUrl && !isInterrupted())
					{
						// File and memory loads report through separate message codes; arg1 is 1
						// on failure and 0 on success.
						if(!mCurGroup.isLoadToMemory())
						{
							ParallelDownloader.DownloadStreamInfo dsi = new ParallelDownloader.DownloadStreamInfo();
							dsi.url = url;
							dsi.groupId = mCurGroup.getId();
							dsi.user = mCurGroup.getUserObject();
							if(!errorLoadingFile)
							{
								dsi.local = local;
								mParentHandler.obtainMessage(ParallelDownloader.MSG_DOWNLOADCOMPLETED, 0, 0, dsi).sendToTarget();
							}
							else
							{
								dsi.local = null;
								mParentHandler.obtainMessage(ParallelDownloader.MSG_ERROR_DOWNLOAD, 1, 0, dsi).sendToTarget();
							}
						}
						else
						{
							ParallelDownloader.DownloadMemoryInfo dmi = new ParallelDownloader.DownloadMemoryInfo();
							dmi.url = url;
							dmi.groupId = mCurGroup.getId();
							dmi.user = mCurGroup.getUserObject();
							if(!errorLoadingFile)
							{
								dmi.data = memoryData;
								mParentHandler.obtainMessage(ParallelDownloader.MSG_DOWNLOADTOMEMORYCOMPLETED, 0, 0, dmi).sendToTarget();
							}
							else
							{
								dmi.data = null;
								mParentHandler.obtainMessage(ParallelDownloader.MSG_DOWNLOADTOMEMORYFAILED, 1, 0, dmi).sendToTarget();
							}
						}
					}
					if(mCancelCurrentUrl) Log.i(threadName, "URL cancelled: " + url);
					// Clearing the current group makes checkGroupAndCancel do nothing until the
					// next group is taken.
					mCurGroup = null;
					mCancelCurrentUrl = false;
				}
				else
				{
					// Space is checked again to tell the parent whether the write failed for lack
					// of storage or for another I/O reason.
					if(contentLength > 0)
					{
						if(!cache.isFreeSpaceOnStorage(contentLength, !mCurGroup.isTemporaryCached()))
						{
							mParentHandler.obtainMessage(ParallelDownloader.MSG_INSUFFICIENTSTORAGE).sendToTarget();
						}
						else
						{
							mParentHandler.obtainMessage(ParallelDownloader.MSG_UNKNOWNIOERROR).sendToTarget();
						}
					}
					else mParentHandler.obtainMessage(ParallelDownloader.MSG_UNKNOWNIOERROR).sendToTarget();
					break grouploop;
				}
			}
			catch (InterruptedException e)
			{
				break;
			}
		}
		// Drops the buffer so it can be collected once the thread ends.
		mHttpReadBuffer = null;
	}
	
	private static final int HTTPREADBUFFERSIZE = 65536;
	
	/**
	 * Volatile because checkGroupAndCancel sets it from another thread while the read loop polls
	 * it.
	 */
	private volatile boolean mCancelCurrentUrl = false;

	private Handler mParentHandler;
	private ParallelDownloader mParent;
	private LinkedBlockingQueue<Group> mGroups;
	
	/**
	 * Volatile because checkGroupAndCancel reads it from other threads.
	 */
	private volatile Group mCurGroup;
	private byte[] mHttpReadBuffer;

	/**
	 * MEDIA_MOUNTED is the state in which external storage can be read and written.
	 */
	private boolean isExternalStoragePresent()
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			return true;
		}
		return false;
	}	
}
