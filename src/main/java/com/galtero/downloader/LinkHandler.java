/*
 * Parses one page's link XML with SAX, keeping the database and a list of typed links in step. On
 * the links root it clears earlier rows for the issue and page. For each link, video, audio or swf
 * element, startElement collects the attributes into a ContentValues row and builds a matching
 * Link object. The matching endElement fills in default columns, keeps the link and inserts the
 * row into the links table. The root's end records how many links were kept in linksize. The cv
 * and link fields carry one element from start to end, so link elements are expected not to nest.
 */
package com.galtero.downloader;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.util.Log;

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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * One instance serves a single issue and page pair, and both database writes use that pair as
 * their key.
 */
class LinkHandler extends DefaultHandler {
  private final String TAG = getClass().getSimpleName();

  private int issueId;
  private int pageId;

  /**
   * Reused for every link row and for the final linksize row, and cleared before each one.
   */
  private ContentValues cv;
  private SQLiteDatabase db;

  private Link link;
  /**
   * Stays null until endElement accepts the first link.
   */
  private List<Link> links;
  
  public LinkHandler(int issueId, int pageId, SQLiteDatabase db) {
    this.cv = new ContentValues();
    this.issueId = issueId;
    this.pageId = pageId;
    this.link = null;
    this.db = db;
  }
  
  /**
   * Returns null, not an empty list, when no link element was accepted.
   */
  public List<Link> getLinks() {
    return links;
  }

  @Override
  public void startElement(String uri, String localName, String qName,
      Attributes attributes) throws SAXException {
    
    // These are set by assignments inside the condition below. Because || stops at the first true
    // test, at most one becomes true, and all three stay false for a plain link tag.
    boolean isVideoLink = false;
    boolean isAudioLink = false;
    boolean isFlashLink = false;

    // Deleting both tables' rows for this issue and page first makes a re-download replace the
    // page's links instead of adding duplicates.
    if (localName.equals("links")) {
      // delete links from previous downloading
      db.delete("links", "iid=" + issueId + " AND pageid=" + pageId, null);
      db.delete("linksize", "iid=" + issueId + " AND pageid=" + pageId, null);
    } else if (localName.equals("link")
        || (isVideoLink = localName.equals("video"))
        || (isAudioLink = localName.equals("audio"))
        || (isFlashLink = localName.equals("swf"))) {
      cv.clear();
      cv.put("iid", issueId);
      cv.put("pageid", pageId);

      String attrName, attrValue;
      // Numbers here are parsed outside any try block, so a malformed number throws out of
      // startElement and ends the whole parse.
      for (int i = 0; i < attributes.getLength(); ++i) {
        attrName = attributes.getLocalName(i);
        attrValue = attributes.getValue(i);

        if (attrName.equals("report_url")) {
          cv.put("report_url", attrValue);
        } else if (attrName.equals("url")) {
          cv.put("url", attrValue);
        } else if (attrName.equals("article_id")) {
          cv.put("article_id", Integer.parseInt(attrValue));
        } else if (attrName.equals("link_id")) {
          cv.put("link_id", Integer.parseInt(attrValue));
        } else if (attrName.equals("advertiser_name")) {
          cv.put("advertiser_name", attrValue);
        } else if (attrName.equals("advertiser_id")) {
          cv.put("advertiser_id", Integer.parseInt(attrValue));
        } else if (attrName.equals("popup_size")) {
          cv.put("popup_size", attrValue);
        } else if (attrName.equals("popup")) {
          boolean f = Boolean.parseBoolean(attrValue);
          cv.put("popup", f ? 1 : 0);
          
        } else if (attrName.equals("mp4_url")) {
          cv.put("mp4_url", attrValue);
        } else if (attrName.equals("preview")) {
          cv.put("preview", attrValue);
          
        } else if (attrName.equals("name")) {
          cv.put("name", attrValue);
          
        } else if (attrName.equals("autostart")) {
          boolean f = Boolean.parseBoolean(attrValue);
          cv.put("autostart", f ? 1 : 0);
        } else if (attrName.equals("closeOnFlip")) {
          boolean f = Boolean.parseBoolean(attrValue);
          cv.put("closeOnFlip", f ? 1 : 0);
        } else if (attrName.equals("vars")) {
          cv.put("vars", attrValue);
        } else if (attrName.equals("callbackTopMessage")) {
          cv.put("callbackTopMessage", attrValue);
        } else if (attrName.equals("callbackExtraField1")) {
          cv.put("callbackExtraField1", attrValue);
        } else if (attrName.equals("callbackExtraField2")) {
          cv.put("callbackExtraField2", attrValue);
        } else if (attrName.equals("target")) {
          cv.put("target", attrValue);
        } else if (attrName.equals("x1")) {
          float s = Float.parseFloat(attrValue);
          cv.put("x1", s);
        } else if (attrName.equals("y1")) {
          float s = Float.parseFloat(attrValue);
          cv.put("y1", s);
        } else if (attrName.equals("x2")) {
          float s = Float.parseFloat(attrValue);
          cv.put("x2", s);
        } else if (attrName.equals("y2")) {
          float s = Float.parseFloat(attrValue);
          cv.put("y2", s);
        } else if (attrName.equals("jpg_url")) { 
          // The jpg_url attribute is stored under the column name jpeg_url.
          cv.put("jpeg_url", attrValue);
        } else if (attrName.equals("alpha")) {
          cv.put("alpha", Integer.parseInt(attrValue));
        } else if (attrName.equals("color")) {
          cv.put("color", parseCustomColor(attrValue));
        } else if (attrName.equals("type")) {
          cv.put("type", Integer.parseInt(attrValue));
        }
        else if(attrName.equals("rollover_id")){
          cv.put("rollover_id",Integer.parseInt(attrValue));
        }
        else if(attrName.equals("description")){
          cv.put("description",attrValue);
        }
        else if(attrName.equals("advertiser")){
          cv.put("advertiser", attrValue);
        }
        else if(attrName.equals("keeporiginalsize")){
          boolean f = Boolean.parseBoolean(attrValue);
          cv.put("keeporiginalsize",  f ? 1 : 0);
        }
        else if(attrName.equals("non_ad_name")){
          cv.put("non_ad_name", attrValue);
        }
        
      }
      
      // no explicit type: derive it from the tag name (regular web link by default)
      if(cv.containsKey("type") == false){
        // For example, a video tag with no type attribute gets 2, an audio tag gets 5, and a link
        // tag gets 1.
        int type = 1;
        if(isVideoLink){
          type = 2;
        }else if(isAudioLink){
          type = 5;
        }else if(isFlashLink){
          type = 7;
        }
        
        cv.put("type", type);
      }

      link = null;
      // A type code with no case here, such as 8, leaves link null, so the element is logged and
      // never stored.
      switch (cv.getAsInteger("type")) {
      case 6:
        ArticleLink articleLink = new ArticleLink(issueId, pageId);
        // A missing article_id makes parseInt receive null and throw, and this call sits outside
        // the try below.
        articleLink.setArticleId(Integer.parseInt(attributes.getValue("article_id")));
        link = articleLink;
        break;
      case 2:
        VideoMP4Link videoMP4Link = new VideoMP4Link(issueId, pageId);
        // Video links take their playable url from mp4_url rather than url, and their icon from
        // jpg_url.
        videoMP4Link.setUrl(attributes.getValue("mp4_url"));
        videoMP4Link.setSmallIconUrl(attributes.getValue("jpg_url"));
        link = videoMP4Link;
        break;
      case 5:
          AudioLink audioLink = new AudioLink(issueId, pageId);
          audioLink.setUrl(attributes.getValue("url"));
          audioLink.setSmallIconUrl(attributes.getValue("jpg_url"));
          link = audioLink;
          break;
          
      case 1:
        RegularLink regularLink = new RegularLink(issueId, pageId);
        String target = attributes.getValue("target");
        if(target != null){
          Log.d(LinkHandler.class.getSimpleName(), "Target for link at page id " + pageId 
            + " equals to '" + target + "'");
          regularLink.setTarget(target);
        }
        link = regularLink;
        break;
      case 3:
        EmailLink emailLink = new EmailLink(issueId, pageId);
        link = emailLink;
        break;
      case 4:
        PageLink pageLink = new PageLink(issueId, pageId);
        link = pageLink;
        break;
      case 10:
        BRCLink brcLink = new BRCLink(issueId, pageId);
        brcLink.setTopMessage(attributes.getValue("callbackTopMessage"));
        brcLink.setExtraField1(attributes.getValue("callbackExtraField1"));
        brcLink.setExtraField2(attributes.getValue("callbackExtraField2"));
        link = brcLink;
        break;
      case 11:
        CallbackLink callbackLink = new CallbackLink(issueId, pageId);
        callbackLink.setTopMessage(attributes.getValue("callbackTopMessage"));
        callbackLink.setExtraField1(attributes.getValue("callbackExtraField1"));
        callbackLink.setExtraField2(attributes.getValue("callbackExtraField2"));
        link = callbackLink;
        break;
      case 7:
        SWFLink swfLink = new SWFLink(issueId, pageId);
        swfLink.setUrl(attributes.getValue("url"));
        // parseBoolean returns false for a missing attribute, so original size is off unless it is
        // given as true.
        swfLink.setKeepOriginalSize(Boolean.parseBoolean(attributes.getValue("keeporiginalsize")));
        link = swfLink;
        break;
        
      case 12:
        RolloverLink rolloverLink = new RolloverLink(issueId,pageId);
        link = rolloverLink;
        break;

      }
      
      if(link != null){
        try{
          // The assert runs only when assertions are enabled. Otherwise a missing link_id makes
          // parseInt throw, and the catch below drops the link.
          assert(attributes.getValue("link_id") != null);
          int linkId = Integer.parseInt(attributes.getValue("link_id"));
          link.setId(linkId);
          
          // audio, video and flash links keep the media url set above
          if (link.getType() != 5 && link.getType() != 2
              && link.getType() != 7 && link != null) {
            String repUrl = attributes.getValue("report_url");
            if (repUrl != null) {
              // strip all spaces from the report url
              StringBuilder sb = new StringBuilder(repUrl);
              int i = 0;
              // After a delete, i is not advanced because the next character has shifted into
              // position i. For example, "a b c" becomes "abc".
              while(i < sb.length()){
                if(sb.charAt(i) == ' '){
                  sb.delete(i, i+1);
                  continue;
                }
                i++;
              }
              
              repUrl = sb.toString();
              
              link.setUrl(repUrl);
            }else
              link.setUrl(attributes.getValue("url"));
          }
                              
          String advId = attributes.getValue("advertiser_id");
          if (advId != null) {
            link.setAdvertiserId(Integer.parseInt(advId));
          }
          advId = attributes.getValue("advertiser");
          if (advId != null) {
            link.setAdvertiserOmnitureString(advId);
          }
          String rollvId = attributes.getValue("rollover_id");
          if(rollvId != null){
            link.setRolloverId(Integer.parseInt(rollvId));
          }
          
          link.setName(attributes.getValue("non_ad_name"));
          
          String flt = attributes.getValue("x1");
          // A missing coordinate becomes 0.
          link.setX1(flt!=null ? Float.parseFloat(flt) : 0.0f);
  
          flt = attributes.getValue("y1");
          link.setY1(flt!=null ? Float.parseFloat(flt) : 0.0f);
          flt = attributes.getValue("x2");
  
          link.setX2(flt!=null ? Float.parseFloat(flt) : 0.0f);
          flt = attributes.getValue("y2");
  
          link.setY2(flt!=null ? Float.parseFloat(flt) : 0.0f);
          link.setDescription(attributes.getValue("description"));
                
          // Here alpha and color must be present. A missing alpha makes parseInt throw, and a
          // missing color makes parseCustomColor fail on null, so both end in the catch with the
          // link dropped.
          link.setAlpha(Integer.parseInt(attributes.getValue("alpha")));
          link.setColor(parseCustomColor(attributes.getValue("color")));
        }catch(Exception ex){
          Log.e(TAG, "Exception occured on parsing common XML link data, issue id==" + issueId + ", page id==" +  pageId);
          Log.e(TAG, ex.getMessage());
          // With link null, the matching endElement neither keeps the link nor inserts its row.
          link = null;
        }
      }else{
        Log.e(TAG, "NULL link! issue id==" + issueId + ", page id==" +  pageId);
      }
    }
    super.startElement(uri, localName, qName, attributes);
  }

  @Override
  public void endElement(String uri, String localName, String qName)
      throws SAXException {

    if ("link".equals(localName) || "video".equals(localName)
        || "audio".equals(localName) || "swf".equals(localName)) {
      // A null link means the element was rejected in startElement. The second branch returns
      // before super.endElement is called.
      if(link == null){
        // there is no need in the processing
      } else if (cv.containsKey("link_id") == false
          || cv.containsKey("type") == false) {
        return;
      }
      else{
        
        // Any columns still absent get defaults: coordinates 0, alpha 100 and color 0xff000000,
        // which is opaque black.
        if(cv.containsKey("x1") == false) cv.put("x1", 0f);
        if(cv.containsKey("y1") == false) cv.put("y1", 0f);
        if(cv.containsKey("x2") == false) cv.put("x2", 0f);
        if(cv.containsKey("y2") == false) cv.put("y2", 0f);
        if(cv.containsKey("alpha") == false) cv.put("alpha", 100f);
        if(cv.containsKey("color") == false) cv.put("color", 0xff000000);
        
        if(links == null){
          links = new ArrayList<Link>();
        }
  
        // The link is added before the insert, and a failed insert is only logged. So the returned
        // list can hold a link that has no row in the database.
        links.add(link); 
        try{
          db.insert("links", null, cv);
        }catch(Exception e){
          Log.e(TAG, "Error when inserting Link into DB: issue id==" + issueId + ", page id==" +  pageId);
          Log.e(TAG, "ContentValues: " + cv.toString());
        }
      }
    }else if("links".equals(localName)){
      // At the root's end, one linksize row stores the number of accepted links, or 0 if none were
      // accepted.
      cv.clear();
      cv.put("iid", issueId);
      cv.put("pageid", pageId);
      if(links == null)
        cv.put("linksize", 0);
      else
        cv.put("linksize", links.size());
      db.insert("linksize", null, cv);
    }
    super.endElement(uri, localName, qName);
  }
  
  /**
   * Left-pads a hex RGB string to six digits and parses it as an opaque color. For example, "ff"
   * becomes "#0000ff", which gives blue. A string longer than six characters makes the padding
   * array size negative, and that throws.
   */
  private int parseCustomColor(String s) {

    int c;
    
    if (s.length() == 6) {
      c = Color.parseColor('#' + s);
    } else {
      char[] zeros = new char[6 - s.length()];
      Arrays.fill(zeros, '0');

      c = Color.parseColor('#' + String.valueOf(zeros) + s);
    }

    return c;
  }

}
