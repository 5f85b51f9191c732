/*
 * Holds the advertiser data for one issue: a top-level advertiser array plus an optional Container
 * that has its own title and advertiser array, where each Advertiser carries contact strings and
 * an optional array of Links. asByteArray writes everything as ObjectOutputStream primitives in a
 * fixed positional order, and fromByteArray reads it back in exactly that order, so the two
 * methods and their helpers must change together. The setters turn an empty list into null, and
 * both null and empty arrays go out as a count of 0 and come back as null.
 */
package com.galtero.origin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class AdvertisersServerPresentation
{

	
   // all arrays could be NULL
	public class Advertiser
	{

		/**
		 * Link fields carry no tags on the wire, so a new field must be added to both
		 * writeAdvertisersToStream and readAdvertisersFromStream at the same position.
		 */
		public class Link
		{
			/**
			 * Starts at -1 and is written unchanged, so an unset page number is still -1 after a
			 * round trip.
			 */
			private int mInternalPageNo = -1;
			/**
			 * Must not be null when asByteArray runs, because writeUTF throws NullPointerException
			 * on null; the same holds for every String field written here.
			 */
			private String mUrl = "";
			private int mAdId;
			private int mType;
			private String mDescription = "";

			public Link()
			{

			}

			public int getInternalPageNo()
			{
				return mInternalPageNo;
			}

			public String getUrl()
			{
				return mUrl;
			}

			public int getAdId()
			{
				return mAdId;
			}

			public int getType()
			{
				return mType;
			}

			public String getDescription()
			{
				return this.mDescription;
			}

			public void setInternalPageNo(int value)
			{
				mInternalPageNo = value;
			}

			public void setUrl(String value)
			{
				mUrl = value;
			}

			public void setAdId(int value)
			{
				mAdId = value;
			}

			public void setType(int value)
			{
				mType = value;
			}

			public void setDescription(String value)
			{
				mDescription = value;
			}

		}

		private String mTitle = "";
		private String mUrl = "";
		private String mPhone = "";
		private String mEmail = "";
		private Link[] mLinks;

		public int getLinksSize()
		{
			// A null array counts as 0, so callers can loop from 0 to getLinksSize() without a
			// null check.
			return mLinks == null ? 0 : this.mLinks.length;
		}

		public Link getLinkAt(int i)
		{
			// Does no null check; with no links, any index throws NullPointerException, so stay
			// below getLinksSize().
			return mLinks[i];
		}

		/**
		 * Copies the list's elements into a new array of exactly the list's size, so later adds or
		 * removes on the list do not reach this advertiser; the Link objects themselves are
		 * shared.
		 */
		public void setLinks(ArrayList<Link> links)
		{

			if (links == null || links.size() == 0)
				mLinks = null;
			else
			{
				mLinks = new Link[links.size()];
				links.toArray(mLinks);
			}

		}

		public String getTitle()
		{
			return this.mTitle;
		}

		public String getUrl()
		{
			return this.mUrl;
		}

		public String getPhone()
		{
			return this.mPhone;
		}

		public void setTitle(String mTitle)
		{
			this.mTitle = mTitle;
		}

		public void setUrl(String mUrl)
		{
			this.mUrl = mUrl;
		}

		public void setPhone(String mPhone)
		{
			this.mPhone = mPhone;
		}

		public String getEmail()
		{
			return mEmail;
		}

		public void setEmail(String mEmail)
		{
			this.mEmail = mEmail;
		}
		
	}

	/**
	 * Optional; asByteArray writes a flag of 1 or 0 for it before anything else of the container.
	 */
	private Container mContainer = null;
	private Advertiser[] mAdvertisers = null;
	/**
	 * Set by the constructor and overwritten by fromByteArray.
	 */
	private int mIssueId;

	public Container getContainer()
	{
		return mContainer;
	}

	public void setContainer(Container container)
	{
		mContainer = container;
	}

	/**
	 * Serialized before the top-level advertisers, as a title followed by an advertiser block.
	 */
	public class Container
	{
		private String mTitle = "";
		private Advertiser[] mAdvertisers = null;

		public String getTitle()
		{
			return mTitle;
		}

		public int getAdvertisersSize()
		{
			return mAdvertisers == null ? 0 : mAdvertisers.length;
		}

		public Advertiser getAdvertiserAt(int i)
		{
			return mAdvertisers[i];
		}

		public void setTitle(String t)
		{
			mTitle = t;
		}

		/**
		 * Follows the same rules as setLinks: null or empty becomes a null array, otherwise an
		 * exact-size copy.
		 */
		public void setAdvertisers(ArrayList<Advertiser> advertisers)
		{
			if (advertisers == null || advertisers.size() == 0)
				this.mAdvertisers = null;
			else
			{
				mAdvertisers = new Advertiser[advertisers.size()];
				advertisers.toArray(mAdvertisers);
			}
		}

	}

	public AdvertisersServerPresentation(int id)
	{
		mIssueId = id;
	}

	public int getAdvertisersSize()
	{
		return mAdvertisers == null ? 0 : this.mAdvertisers.length;
	}

	public Advertiser getAdvertiserAt(int i)
	{
		return mAdvertisers[i];
	}

	public void setAdvertisers(ArrayList<Advertiser> advertisers)
	{
		if (advertisers == null || advertisers.size() == 0)
			this.mAdvertisers = null;
		else
		{
			mAdvertisers = new Advertiser[advertisers.size()];
			advertisers.toArray(mAdvertisers);
		}
	}

	/**
	 * Writes one advertiser block: a count, then for each advertiser four strings, a link count
	 * and, per link, int, string, int, int, string. For example, one advertiser with two links
	 * gives int 1, four UTFs, int 2, then two five-field link records. arr must be non-null;
	 * callers write the 0 count themselves.
	 */
	private void writeAdvertisersToStream(Advertiser[] arr, ObjectOutputStream oos) throws IOException
	{
		int        s = arr.length;

		oos.writeInt(s);

		for (int i = 0; i < s; i++)
		{

			// Runs once per advertiser; break lets the null-links case end this advertiser after
			// writing count 0 and move on to the next one.
			for (;;) // not a cycle, simple block structure
			{

				AdvertisersServerPresentation.Advertiser adv = arr[i];

				oos.writeUTF(adv.mTitle);
				oos.writeUTF(adv.mUrl);
				oos.writeUTF(adv.mPhone);
				oos.writeUTF(adv.mEmail);

				if (adv.mLinks == null)
				{
					// The reader turns this 0 back into a null links array.
					oos.writeInt(0);
					break;
				}

				int ls = adv.mLinks.length;
				oos.writeInt(ls);

				for (int j = 0; j < ls; j++)
				{
					AdvertisersServerPresentation.Advertiser.Link link = adv.mLinks[j];
					oos.writeInt(link.mInternalPageNo);
					oos.writeUTF(link.mUrl);
					oos.writeInt(link.mAdId);
					oos.writeInt(link.mType);
					oos.writeUTF(link.mDescription);

				}

				break;
			}
		}

	}

	/**
	 * Layout: issue id, container flag (1 or 0), then if 1 the container title and its advertiser
	 * block, then the top-level advertiser block. ObjectOutputStream also writes its own stream
	 * header first, so the bytes must be read through an ObjectInputStream, as fromByteArray does.
	 */
	public byte[] asByteArray() throws IOException
	{
        ByteArrayOutputStream                  bos = new ByteArrayOutputStream();
		ObjectOutputStream                  oos = new ObjectOutputStream(bos);
		byte[]              rt;

		oos.writeInt(mIssueId);

		if (mContainer == null)
		{
			oos.writeInt(0);
		}
		else
		{
			oos.writeInt(1);
			oos.writeUTF(mContainer.mTitle);
			if (mContainer.mAdvertisers == null)
			{
				oos.writeInt(0);
			}
			else
			{
				writeAdvertisersToStream(mContainer.mAdvertisers, oos);
			}

		}

		if (mAdvertisers == null)
		{
			oos.writeInt(0);
		}
		else
		{
			writeAdvertisersToStream(mAdvertisers, oos);
		}

		// ObjectOutputStream buffers block data, so without this flush the last bytes could be
		// missing from rt.
		oos.flush();
		bos.flush();

		rt = bos.toByteArray();

		oos.close();
		bos.close();

		return rt;

	}

	/**
	 * Returns null for a count of zero or less, so an empty array never comes back.
	 */
	private AdvertisersServerPresentation.Advertiser[] readAdvertisersFromStream(ObjectInputStream ois) throws IOException
	{
		
		AdvertisersServerPresentation.Advertiser[] rt = null;
		int s;

		s = ois.readInt();

		if (s > 0)
		{
			rt = new AdvertisersServerPresentation.Advertiser[s];
			for (int i = 0; i < s; i++)
			{
				// Advertiser is an inner class, so it binds to this presentation instance; the
				// Link below binds to its own advertiser through rt[i].new.
				rt[i] = new Advertiser();

				rt[i].mTitle = ois.readUTF();
				rt[i].mUrl = ois.readUTF();
				rt[i].mPhone = ois.readUTF();
				rt[i].mEmail = ois.readUTF();

				int ll = ois.readInt();

				// Left null when the link count is 0, matching the empty-means-null rule of
				// setLinks.
				rt[i].mLinks = null;

				if (ll > 0)
				{
					rt[i].mLinks = new Advertiser.Link[ll];

					for (int j = 0; j < ll; j++)
					{
						rt[i].mLinks[j] = rt[i].new Link();

						rt[i].mLinks[j].mInternalPageNo = ois.readInt();
						rt[i].mLinks[j].mUrl = ois.readUTF();
						rt[i].mLinks[j].mAdId = ois.readInt();
						rt[i].mLinks[j].mType = ois.readInt();
						rt[i].mLinks[j].mDescription = ois.readUTF();
					}

				}

			}//i-cycle

		}

		return rt;
	}

	/**
	 * Overwrites the issue id, container and advertisers from data produced by asByteArray.
	 * Truncated input throws EOFException (an IOException), and any fields assigned before that
	 * point keep their new values.
	 */
	public void fromByteArray(byte[] source) throws IOException
	{

        ByteArrayInputStream bis = new ByteArrayInputStream(source);
		ObjectInputStream ois = new ObjectInputStream(bis);
		int s;

		mIssueId = ois.readInt();

		// Cleared first so that a flag other than 1 does not leave a container from earlier data
		// in place.
		this.mContainer = null;

		s = ois.readInt();

		// Only a flag of 1 means a container follows.
		if (s == 1)
		{
			mContainer = new Container();
			mContainer.mTitle = ois.readUTF();
			mContainer.mAdvertisers = readAdvertisersFromStream(ois);

		}

		this.mAdvertisers = readAdvertisersFromStream(ois);

		ois.close();
		bis.close();

	}

}
