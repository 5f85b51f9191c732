/*
 * Keeps the search index of one issue as a map from lower-cased word to the list of rectangles
 * where that word appears, and turns the whole index into a byte array and back. addHit is the
 * only method that fills the map, and fromByteArray also goes through it, so words read back are
 * lower-cased again and repeated words merge into one list. The LinkedHashMap keeps words in
 * insertion order, which is the order asByteArray writes them and fromByteArray restores.
 */
package com.galtero.origin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The offline search keywords of one issue: each word (kept in lower case) with the places where it
 * stands, as a 0-based page index and the word's rectangle on the page image.
 */
public class KeywordsServerPresentation
{
	/**
	 * Hit is a non-static inner class, so every new Hit needs an enclosing instance; fromByteArray
	 * creates its hits through its own this.
	 */
	public class Hit
	{
		private int mPageIndex;
		private int mX1, mY1, mX2, mY2;

		public Hit(int pageIndex, int x1, int y1, int x2, int y2)
		{
			mPageIndex = pageIndex;
			mX1 = x1;
			mY1 = y1;
			mX2 = x2;
			mY2 = y2;
		}

		public int getPageIndex()
		{
			return mPageIndex;
		}

		public int getX1()
		{
			return mX1;
		}

		public int getY1()
		{
			return mY1;
		}

		public int getX2()
		{
			return mX2;
		}

		public int getY2()
		{
			return mY2;
		}
	}

	private int mIssueId;
	/**
	 * Every key is lower case, because only addHit puts entries into the map; a word's list holds
	 * its hits in the order they were added.
	 */
	private Map<String, List<Hit>> mWords = new LinkedHashMap<String, List<Hit>>();

	public KeywordsServerPresentation(int issueId)
	{
		mIssueId = issueId;
	}

	public int getIssueId()
	{
		return mIssueId;
	}

	public Set<String> getWords()
	{
		return mWords.keySet();
	}

	/**
	 * @return the places of the word, whatever its case, or null when the issue does not hold it
	 */
	public List<Hit> getHits(String word)
	{
		// Lower-casing the lookup lets "Sun" and "SUN" find the hits stored under "sun"; a null
		// word throws NullPointerException.
		return mWords.get(word.toLowerCase());
	}

	public void addHit(String word, Hit hit)
	{
		String key = word.toLowerCase();
		List<Hit> hits = mWords.get(key);
		// The first hit for a word creates its list, so no word is ever mapped to an empty list.
		if (hits == null)
		{
			hits = new ArrayList<Hit>();
			mWords.put(key, hits);
		}
		hits.add(hit);
	}

	/**
	 * Stream layout: the issue id, the word count, then per word its text, its hit count and five
	 * ints per hit. fromByteArray reads the same order.
	 */
	public byte[] asByteArray() throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeInt(mIssueId);
		oos.writeInt(mWords.size());
		for (Map.Entry<String, List<Hit>> e : mWords.entrySet())
		{
			oos.writeUTF(e.getKey());
			oos.writeInt(e.getValue().size());
			for (Hit h : e.getValue())
			{
				oos.writeInt(h.mPageIndex);
				oos.writeInt(h.mX1);
				oos.writeInt(h.mY1);
				oos.writeInt(h.mX2);
				oos.writeInt(h.mY2);
			}
		}
		// ObjectOutputStream buffers block data, so without this flush toByteArray could miss the
		// last ints written.
		oos.flush();
		byte[] rt = bos.toByteArray();
		oos.close();
		return rt;
	}

	public void fromByteArray(byte[] data) throws IOException
	{
		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
		mIssueId = ois.readInt();
		// Clearing first makes the result hold only what the stream contains, not a mix with
		// earlier words.
		mWords.clear();
		// Counts down from the stored count, so a count of 0 reads no words and a word with 0 hits
		// adds nothing to the map.
		for (int i = ois.readInt(); i > 0; i--)
		{
			String word = ois.readUTF();
			for (int j = ois.readInt(); j > 0; j--)
			{
				// Java evaluates arguments left to right, so the five reads take page, x1, y1, x2
				// and y2 in the order asByteArray wrote them.
				addHit(word, new Hit(ois.readInt(), ois.readInt(), ois.readInt(), ois.readInt(), ois.readInt()));
			}
		}
		ois.close();
	}
}
