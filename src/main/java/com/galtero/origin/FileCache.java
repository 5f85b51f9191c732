/*
 * Maps resource URLs to local files in either a persistent directory (external files) or a
 * temporary one (external cache), recording each file in the "newcache" table with its URL, file
 * name, persist flag, size and issue id. CachedFileInfo derives the local name from the URL alone,
 * so one URL always maps to the same name in either directory. storeFileInCache records a file
 * that has already been written, checkFile looks it up and checks its size against the disk, and
 * clearTemporaries, clearIssue and drop remove entries.
 */
package com.galtero.origin;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.StatFs;
import android.util.Log;

import com.galtero.GalteRoApplication;

import java.io.File;
import java.util.UUID;

public class FileCache
{

	/**
	 * Cached file information class
	 */
	public class CachedFileInfo
	{
		private String mURL;
		private String mLocal;
		private int id;
		private long mSize;
		private boolean mPersistent;

		/**
		 * The local name is a name-based (MD5) UUID of the URL's bytes in the platform charset.
		 * The size starts at -1, meaning unknown, so a new info is not cacheable until a size is
		 * set.
		 */
		public CachedFileInfo(int issueId, boolean persistentCache, String url)
		{
			this.mPersistent = persistentCache;

			this.mSize = -1;
			this.id = -1;

			this.id = issueId;
			mURL = url;
			this.mLocal = UUID.nameUUIDFromBytes(url.getBytes()).toString();

		}

		/**
		 * Gives a temporary entry with issue id -1.
		 */
		public CachedFileInfo(String url)
		{
			this(-1, false, url);
		}

		public boolean getPersistentCacheFlag()
		{
			return mPersistent;
		}

		public String getUrl()
		{
			return mURL;
		}

		public boolean isCacheable()
		{
			return this.mSize >= 0;
		}

		protected void setFileSize(long size)
		{
			this.mSize = size;
		}

		private String getCachePath()
		{
			File f = this.mPersistent ? GalteRoApplication.getExternalFiles() : GalteRoApplication.getExternalCache();

			return f.getAbsolutePath();
		}

		/**
		 * Resets the size to -1 when the file is missing, which makes isCacheable false.
		 */
		public void updateFileSize()
		{
			File f = new File(getCachePath() + "/" + this.mLocal);
			this.mSize = -1;
			if (f.exists())
				this.mSize = f.length();

		}

		/**
		 * Missing file gives false. Unknown size gives true and records the real length. Known
		 * size gives true only on an exact match; for example, 1000 stored against 800 on disk
		 * gives false.
		 */
		public final boolean verifyFile()
		{
			boolean ret = false;
			File f = new File(getCachePath() + "/" + this.mLocal);
			if (f.exists())
			{
				ret = true;
				if (mSize < 0)
					updateFileSize();
				else
					ret = (f.length() == mSize);
			}
			return ret;
		}

		public long getFileSize()
		{
			return this.mSize;
		}

		public int getIssueId()
		{
			return this.id;
		}

		public void setIssueId(int id)
		{
			this.id = id;
		}

		protected String getShortFileName()
		{
			return this.mLocal;
		}

		public String getFileName()
		{
			return getCachePath() + "/" + this.mLocal;
		}

		@Override
		public String toString()
		{
			StringBuilder ret = new StringBuilder();
			ret.append("Issue ");
			ret.append(this.id);
			ret.append("\n");

			ret.append("URL [");
			ret.append(this.mURL);
			ret.append("]\n");

			ret.append("Localfile [");
			ret.append(this.mLocal);
			ret.append("]\n");

			ret.append("Size ");
			ret.append(this.mSize);
			ret.append(" bytes\n");

			ret.append("In ");
			ret.append(this.mPersistent ? "persistent" : "temporary");
			ret.append("cache\n");

			return ret.toString();
		}

	}

	private static FileCache inst = null;

	public static FileCache getInstance()
	{
		if (inst == null)
			inst = new FileCache();

		return inst;
	}

	public void shutdown()
	{
		;
	}

	private StatFs tempCacheStat;

	private StatFs persistentCacheStat;

	protected FileCache()
	{
		tempCacheStat = new StatFs(GalteRoApplication.getExternalCache().getAbsolutePath());
		persistentCacheStat = new StatFs(GalteRoApplication.getExternalFiles().getAbsolutePath());
	}

	/**
	 * Space is available blocks times block size after a restat that refreshes the figures. For
	 * example, 10 free blocks of 4096 bytes is 40960, so a 40960-byte file gives false because the
	 * test is strict.
	 */
	public boolean isFreeSpaceOnStorage(long fileSize, boolean isOnPersistentCache)
	{
		long bs = -1;
		long nb = -1;

		if (isOnPersistentCache)
		{
			persistentCacheStat.restat(GalteRoApplication.getExternalFiles().getAbsolutePath());
			nb = persistentCacheStat.getAvailableBlocks();
			bs = persistentCacheStat.getBlockSize();
		}
		else
		{
			tempCacheStat.restat(GalteRoApplication.getExternalCache().getAbsolutePath());
			nb = tempCacheStat.getAvailableBlocks();
			bs = tempCacheStat.getBlockSize();
		}

		return fileSize < nb * bs;
	}

	/**
	 * Does nothing unless a size is already known; the size stored is then read again from the
	 * file on disk.
	 */
	public void storeFileInCache(CachedFileInfo fileInfo)
	{
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();

		if (fileInfo.isCacheable())
		{
			ContentValues cv = new ContentValues();
			cv.put("resource_url", fileInfo.getUrl());
			cv.put("filename", fileInfo.getShortFileName());
			cv.put("persist", fileInfo.getPersistentCacheFlag() ? 1 : 0);
			fileInfo.updateFileSize();
			cv.put("filesize", fileInfo.getFileSize());
			cv.put("issueid", fileInfo.getIssueId());

			// Flags issue -1 stored as persistent, or a positive issue stored as temporary; the
			// row is still written, and issue 0 passes either way.
			if ((fileInfo.getIssueId() == -1 && fileInfo.getPersistentCacheFlag() == true)
					|| (fileInfo.getIssueId() > 0 && fileInfo.getPersistentCacheFlag() == false))
			{
				Log.e("FileCache", "Logical error on file writing\n" + fileInfo.toString());
			}

			// replace returns -1 on failure.
			if (db.replace("newcache", null, cv) < 0)
				Log.e("FileCache", "Replace failed on cache update!");

		}
	}

	/**
	 * checks whether file exists in cache
	 *
	 * @param url
	 *            resource URL
	 * @return file information
	 */
	public CachedFileInfo checkFile(String url)
	{
		Cursor c = null;
		CachedFileInfo ret = null;

		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		if (db != null)
		{
			// Sorting by issue id puts a temporary row (-1) before any issue rows for the same
			// URL.
			c = db.query("newcache", new String[] { "filename", "filesize",
					"persist", "issueid" }, "resource_url=?", new String[] { url }, null, null,
					"issueid");

			if (c != null)
			{
				c.moveToFirst();
				if (c.getCount() > 0)
				{
					int issueId = c.getInt(3);
					boolean inPersistentCache = c.getInt(2) != 0;

					if (issueId >= 0) // from magazine
						ret = new CachedFileInfo(issueId, inPersistentCache, url);
					else
					// from temporary cache
					{

						// For example, rows with issue ids -1 and 5 give a count of 2, so the row
						// for issue 5 is used.
						if (c.getCount() == 1) // it's single one, return it
							ret = new CachedFileInfo(url);
						else
							// several entries, the next one (an issue's) is taken
							{
							
							// Its issue id, persistence flag and size all come from this row.
							c.moveToNext();
							ret = new CachedFileInfo(c.getInt(3), c.getInt(2) != 0, url);
						}
					}
					// The size is read from whichever row the cursor is on, so it belongs to the
					// entry chosen above.
					ret.setFileSize(c.getLong(1));

					// A missing file or a size mismatch gives null, but the table row is left in
					// place.
					if (!ret.verifyFile())
						ret = null;

				}
				c.close();
			}
		}
		return ret;
	}

	/**
	 * Deletes the files of persist=0 rows, then those rows, then every entry at the top level of
	 * the external cache directory, including files never recorded.
	 */
	public void clearTemporaries()
	{
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();

		Cursor c = db.query("newcache", new String[] { "issueid", "resource_url" },
				"persist=0", null, null, null, null);

		if (c != null)
		{
			c.moveToFirst();
			if (c.getCount() > 0)
			{
				CachedFileInfo info;
				do
				{
					// The path depends only on the URL and the persistent flag; the issue id does
					// not affect it.
					info = new CachedFileInfo(c.getInt(0), false, c.getString(1));
					File cachedFile = new File(info.getFileName());

					if (cachedFile.exists())

						cachedFile.delete();

				}
				while (c.moveToNext());
			}

			c.close();
		}

		db.delete("newcache", "persist=0", null);

		File[] arrayFiles = GalteRoApplication.getExternalCache().listFiles();

		if (arrayFiles != null)
		{
			for (int i = 0; i < arrayFiles.length; i++)
				arrayFiles[i].delete();
		}

	}

	/**
	 * Clears files for the issue
	 */
	public void clearIssue(int issueId)
	{
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();

		// issueId is an int, so the concatenated condition holds only digits and an optional minus
		// sign.
		Cursor c = db.query("newcache", new String[] { "resource_url" }, "persist=1 AND "
				+ "issueid=" + issueId, null, null, null, null);

		if (c != null)
		{
			c.moveToFirst();
			if (c.getCount() > 0)
			{
				CachedFileInfo info;
				do
				{
					info = new CachedFileInfo(issueId, true, c.getString(0));
					File cachedFile = new File(info.getFileName());

					if (cachedFile.exists())

						cachedFile.delete();

				}
				while (c.moveToNext());
			}

			c.close();
		}

		db.delete("newcache", "persist=1 AND " + "issueid=" + issueId, null);

	}

	/**
	 * Removes a single file entry from the cache database
	 */
	public void drop(CachedFileInfo info)
	{
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		if (db.delete("newcache", "resource_url=?", new String[] { info.getUrl() }) <= 0)
		{
			Log.e("FileCache", "Error on removing single file from cache");
			Log.e("FileCache", info.toString());
		}

	}

}
