/*
 * Builds a namespace-aware SAX parser for each call and hands the stream to a new LinkHandler,
 * whose collected links are returned once the whole document is read.
 */
package com.galtero.downloader;

import android.database.sqlite.SQLiteDatabase;

import com.galtero.structure.links.Link;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * Parses one page's link XML through LinkHandler, which also writes the rows through db. The
 * caller owns the transaction. Returns null when no link was accepted.
 */
public class LinkFactory {

	public static List<Link> parse(int issueId, int pageId, InputStream is, SQLiteDatabase db)
			throws ParserConfigurationException, SAXException, IOException {
		LinkHandler handler = new LinkHandler(issueId, pageId, db);
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// LinkHandler matches local names, which only a namespace-aware parser reports.
		factory.setNamespaceAware(true);
		// Parser, SAX and I/O errors propagate out of parse, and the caller's transaction is left
		// for the caller to end.
		factory.newSAXParser().parse(is, handler);
		return handler.getLinks();
	}
}
