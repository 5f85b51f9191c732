/*
 * Shows one article's title and body from the intent extras, and lets the options menu switch the
 * body text between three fixed sizes.
 */
package com.galtero;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.calretra.calretra.R;

/**
 * An article's title and text on a screen of its own, with a menu of three font sizes.
 */
public class ArticleActivity extends ManagedActivity {

	/**
	 * Kept so the menu handler can change the text size after onCreate.
	 */
	private TextView body;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.article);
		((TextView) findViewById(R.id.article_title)).setText(getIntent().getStringExtra("articleTitle"));
		body = (TextView) findViewById(R.id.article_body);
		body.setText(getIntent().getStringExtra("articleBody"));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.font_size_menu, menu);
		// Returning true makes the inflated menu show.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The same sizes as the deck's article reader, in scaled pixels.
		switch (item.getItemId()) {
		case R.id.mi_font_size_small:
			body.setTextSize(8);
			return true;
		case R.id.mi_font_size_middle:
			body.setTextSize(10);
			return true;
		case R.id.mi_font_size_large:
			body.setTextSize(14);
			return true;
		}
		// Any other item goes to the base class, which decides whether it is handled.
		return super.onOptionsItemSelected(item);
	}
}
