/*
 * Holds one issue page's metadata (ids, name, image file names and URLs, view size, load state,
 * favorite flag, hotspot links and an optional interstitial page) and flattens it to and from an
 * Android Parcel. writeToParcel and the private Parcel constructor must touch fields in exactly
 * the same order and types, since a Parcel carries no field names. Links go through the static
 * writeLinksToParcel and readLinksFromParcel pair, which write a shared header for every link and
 * then an extra tail only for link types 6, 4 and 7. An interstitial Page is nested recursively
 * after a 0/1 presence flag.
 */
package com.galtero.structure;

import android.os.Parcel;
import android.os.Parcelable;

import com.galtero.structure.links.ArticleLink;
import com.galtero.structure.links.AudioLink;
import com.galtero.structure.links.BRCLink;
import com.galtero.structure.links.CallbackLink;
import com.galtero.structure.links.EmailLink;
import com.galtero.structure.links.Link;
import com.galtero.structure.links.PageLink;
import com.galtero.structure.links.RegularLink;
import com.galtero.structure.links.RolloverLink;
import com.galtero.structure.links.SWFLink;
import com.galtero.structure.links.VideoMP4Link;

import java.util.Arrays;
import java.util.List;

public class Page implements Parcelable {
	/**
	 * Values for the state field; the public constructor starts every page at IMAGESTATE_EMPTY.
	 */
	public static final byte IMAGESTATE_EMPTY 	= 0;
	public static final byte IMAGESTATE_LOAD 	= 1;
	private int id;
	/**
	 * Kept apart from number, which the public constructor leaves at 0 until setNumber is called.
	 */
	private int sequentialPage;
	private int issueId;
	private String name;
	private int number;

	private String smallFileName;
	private String largeFileName;
	private String smallUrl;
	private String largeUrl;
	private String pdfUrl;

	private String contentType;
	
	/**
	 * -1 in width and height means the large view size has not been set yet.
	 */
	private int largeViewWidth;
	private int largeViewHeight;

	private byte state;
	
	private boolean isFavorite;
	
	/**
	 * Null rather than an empty array when the page has no links; getLinksSize turns null into 0.
	 */
	private Link[] links;
	
	/**
	 * Another Page carried inside this one; it is parceled recursively, so a chain of
	 * interstitials is written in full.
	 */
	private Page interstitial;
	
	/**
	 * number, contentType and pdfUrl keep their Java defaults (0, null, null) here.
	 */
	public Page(int issueId, int id, int sequentialPage, String name) {
		this.id = id;
		this.sequentialPage = sequentialPage;
		this.issueId = issueId;
		this.name = name;
		this.largeFileName = null;
		this.largeUrl = null;
		this.smallFileName = null;
		this.smallUrl = null;
		this.largeViewHeight = -1;
		this.largeViewWidth = -1;
		this.state = IMAGESTATE_EMPTY;
		this.isFavorite = false;
		this.links = null;
		this.interstitial = null;
	}
	
	public int getIssueId() {
		return this.issueId;
	}
	
	public int getId() {
		return this.id;
	}

	public int getSequentialPage() {
		return this.sequentialPage;
	}
	
	public String getName() {
		return this.name;
	}
	
	public int getNumber() {
		return this.number;
	}
	
	public void setNumber(int number) {
		this.number = number;
	}
	
	public String getLargeFileName() {
		return this.largeFileName;
	}
	
	public void setLargeFileName(String fileName) {
		this.largeFileName = fileName;
	}
	
	public String getSmallFileName() {
		return this.smallFileName;
	}
	
	public void setSmallFileName(String fileName) {
		this.smallFileName = fileName;
	}

	public String getSmallUrl() {
		return this.smallUrl;
	}
	
	public void setSmallUrl(final String url) {
		this.smallUrl = url;
	}	
	
	public String getLargeUrl() {
		return this.largeUrl;
	}
	
	public void setLargeUrl(String url) {
		this.largeUrl = url;
	}
	
	public int getLargeViewWidth() {
		return this.largeViewWidth;
	}
	
	public void setLargeViewWidth(int width) {
		this.largeViewWidth = width;
	}

	public int getLargeViewHeight() {
		return this.largeViewHeight;
	}
	
	public void setLargeViewHeight(int height) {
		this.largeViewHeight = height;
	}

	public byte getState() {
		return this.state;
	}
	
	public void setState(byte state) {
		this.state = state;
	}
	
	public String toString() {
		return this.name + " (" + this.number + ")";
	}
	
	public boolean isFavorite() {
		return this.isFavorite;
	}
	
	public void setFavorite(boolean f) {
		this.isFavorite = f;
	}
	
	public void setLinks(List<Link> links) {
		// Null and empty input both store null, so getLinksAsList returns null, not an empty list,
		// in either case.
		if (links == null || links.size() == 0) {
			this.links = null;
		} else {
			// The array is sized to the list, so toArray fills it in place; later changes to the
			// list itself do not reach this page.
			this.links = new Link[links.size()];
			links.toArray(this.links);
		}
	}

	public int getLinksSize() {
		return this.links == null ? 0 : this.links.length;
	}
	
	public Link getLinkAt(int index) {
		// The index must lie in 0 to getLinksSize() - 1; with no links the array is null and any
		// call fails.
		return this.links[index];
	}
	
	public List<Link> getLinksAsList() {
		List<Link> ret = null;
		if (this.links != null) {
			// Arrays.asList is a fixed-size view over the stored array: set writes through to the
			// page's links, and add or remove throw UnsupportedOperationException.
			ret = Arrays.asList(this.links);
		}
		return ret;
	}

	
	//
	// Methods for Parcelable support
	//
	public int describeContents() {
		// 0 means the parcel holds no file descriptors.
		return 0;
	}
	
	public void writeToParcel(Parcel parcel, int flags) {
		// This order is the contract read back by Page(Parcel); contentType is not written, so a
		// restored page has it null.
		parcel.writeInt(this.id);
		parcel.writeInt(this.sequentialPage);
		parcel.writeInt(this.issueId);
		parcel.writeString(this.name);
		parcel.writeString(this.largeFileName);
		parcel.writeString(this.smallFileName);
		parcel.writeInt(this.number);
		parcel.writeString(this.smallUrl);
		parcel.writeString(this.largeUrl);
		parcel.writeString(this.pdfUrl);
		parcel.writeInt(this.largeViewWidth);
		parcel.writeInt(this.largeViewHeight);
		
		parcel.writeByte(this.state);
		
		// Written as 1 or 0 because the reader rebuilds the boolean with != 0.
		parcel.writeInt(this.isFavorite ? 1 : 0);
		
		Page.writeLinksToParcel(parcel, this.links);

		// The flag tells the reader whether a nested Page follows; without it the reader could not
		// tell where the data ends.
		parcel.writeInt(this.interstitial == null ? 0 : 1);
		if (this.interstitial != null)
			this.interstitial.writeToParcel(parcel, flags);
	}
	
	/**
	 * The framework uses CREATOR to rebuild Page objects and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<Page> CREATOR = new Parcelable.Creator<Page>() {
		public Page createFromParcel(Parcel p) {
			return new Page(p);
		}

		public Page[] newArray(int size) {
			return new Page[size];
		}
	};

	/**
	 * Reads each value in the same order writeToParcel wrote it; any reordering on one side shifts
	 * every later field.
	 */
	private Page(Parcel in) {
		this.id = in.readInt();
		this.sequentialPage = in.readInt();
		this.issueId = in.readInt();
		this.name = in.readString();		
		this.largeFileName = in.readString();
		this.smallFileName = in.readString();
		this.number = in.readInt();
		this.smallUrl = in.readString();
		this.largeUrl = in.readString();
		this.pdfUrl = in.readString();
		this.largeViewWidth = in.readInt();
		this.largeViewHeight = in.readInt();
		
		this.state = in.readByte();
		
		this.isFavorite = (in.readInt() != 0);
		
		this.links = Page.readLinksFromParcel(in);
		
		if (in.readInt() != 0) {
			this.interstitial = new Page(in);
		} else {
			this.interstitial = null;
		}
	
	}
	
	/**
	 * Layout: a count (0 for null), then for each link its type, issue id and page id, thirteen
	 * shared fields, and a type tail. For example, one page link is count 1, type 4, the header
	 * and shared fields, then its page number.
	 */
	public static void writeLinksToParcel(Parcel parcel, Link[] links) {
		if (links == null) {
			parcel.writeInt(0);
		} else {
			int size = links.length;
			parcel.writeInt(size);
			for (int i = 0; i < size; i++) {
				Link link = links[i];
				int linkType = link.getType();
				
				// Type, issue id and page id go first because the reader needs them to build the
				// right subclass before setting the remaining fields.
				parcel.writeInt(linkType);
				parcel.writeInt(link.getIssueId());
				parcel.writeInt(link.getPageId());
				
				parcel.writeInt(link.getId());
				parcel.writeString(link.getName());
				parcel.writeString(link.getDescription());
				parcel.writeString(link.getUrl());
				parcel.writeString(link.getAdvertiserOmnitureString());
				parcel.writeFloat(link.getX1());
				parcel.writeFloat(link.getY1());
				parcel.writeFloat(link.getX2());
				parcel.writeFloat(link.getY2());
				parcel.writeInt(link.getAlpha());
				parcel.writeInt(link.getColor());
				parcel.writeInt(link.getAdvertiserId());
				parcel.writeInt(link.getRolloverId());
				
				// Only types 6, 4 and 7 add a tail; every other type ends after the shared fields.
				// Each cast relies on getType matching the subclass.
				switch (linkType) {
				case 6: // article
					ArticleLink aLink = (ArticleLink)link;
					Content content = aLink.getContent();
					if (content == null) {
						// 0 or 1 presence flag, so a link with no content writes nothing more.
						parcel.writeInt(0);
					} else {
						parcel.writeInt(1);
						parcel.writeInt(content.getId());
						parcel.writeString(content.getShareUrl());
						parcel.writeInt(content.getPageNumber());
						parcel.writeString(content.getTitle());
						parcel.writeString(content.getAuthor());
						parcel.writeString(content.getNote());
					}
					break;
					
				case 4: // page
					PageLink pLink = (PageLink)link;
					parcel.writeInt(pLink.getPageNumber());
					break;
					
				case 7: // SWF
					SWFLink sLink = (SWFLink)link;
					parcel.writeInt(sLink.isKeepOriginalSize() ? 1 : 0);
					break;
				}
				
			}// for
		}
	}
	
	/**
	 * Reads links from parcel and returns array of links.
	 */
	public static Link[] readLinksFromParcel(Parcel in) {
		Link[] links = null;
		// A count of 0 returns null, matching the null-for-no-links convention of setLinks.
		int size = in.readInt();
		if (size > 0) {
			links = new Link[size];
			
			// Typed references to the link just built, so the tail step can set subtype fields
			// after the shared fields are read; each is reassigned whenever its type is seen.
			PageLink pLink = null;
			ArticleLink cLink = null;
			SWFLink sLink = null;
			Link link = null;
			
			for (int i = 0; i < size; i++) {
				int linkType = in.readInt();
				
				int issueId = in.readInt();
				int pageId = in.readInt();
				
				// Codes match the type each subclass passes to its superclass, for example
				// RolloverLink uses 12 and VideoMP4Link uses 2.
				switch (linkType) {
				case 1: 
					link = new RegularLink(issueId, pageId);
					break;
					
				case 2:
					link = new VideoMP4Link(issueId, pageId);
					break;
					
				case 3:
					link = new EmailLink(issueId, pageId);
					break;

				case 4:
					pLink = new PageLink(issueId, pageId);
					link = pLink;
					break;

				case 5:
					link = new AudioLink(issueId, pageId);
					break;
					
				case 6:
					cLink = new ArticleLink(issueId, pageId);
					link = cLink;
					break;

				case 7:
					sLink = new SWFLink(issueId, pageId);
					link = sLink;
					break;
					
				case 10:
					link = new BRCLink(issueId, pageId);
					break;

				case 11:
					link = new CallbackLink(issueId, pageId);
					break;

				case 12:
					link = new RolloverLink(issueId, pageId);
					break;
					
				default:
					link = null;
					break;
				}
				
				// Shared fields in the same order writeLinksToParcel wrote them.
				link.setId(in.readInt());
				link.setName(in.readString());
				link.setDescription(in.readString());
				link.setUrl(in.readString());
				link.setAdvertiserOmnitureString(in.readString());
				link.setX1(in.readFloat());
				link.setY1(in.readFloat());
				link.setX2(in.readFloat());
				link.setY2(in.readFloat());
				link.setAlpha(in.readInt());
				link.setColor(in.readInt());
				link.setAdvertiserId(in.readInt());
				link.setRolloverId(in.readInt());
				
				switch (linkType) {
				case 6:
					if (in.readInt() != 0) {
						int contentId = in.readInt();
						String shareUrl = in.readString();
						int pageNumber = in.readInt();
						String title = in.readString();
						String author = in.readString();
						String note = in.readString();
						// The Content constructor takes its arguments in a different order from
						// the parcel (title and author before page number) and gets the page id
						// from the link.
						Content content = new Content(link.getPageId(), contentId, shareUrl, title, author, pageNumber, note);
						cLink.setContent(content);
					}
					break;
					
				case 4:
					pLink.setPageNumber(in.readInt());
					break;
					
				case 7:
					// The writer stores 1 or 0, so > 0 recovers the flag.
					sLink.setKeepOriginalSize(in.readInt() > 0);
					break;
				}
				
				links[i] = link;
			}
		}
		return links;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	
	public String getPdfUrl() {
		return pdfUrl;
	}
	
	public void setPdfUrl(String pdfUrl) {
		this.pdfUrl = pdfUrl;
	}

	public Page getInterstitial() {
		return interstitial;
	}

	public void setInterstitial(Page interstitial) {
		this.interstitial = interstitial;
	}
	
	
}
