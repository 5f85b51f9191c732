/*
 * Builds a subscription form at runtime from a Subscription passed in the intent, checks required
 * text fields on submit, and posts the answers as XML over HTTP on a background thread. onCreate
 * adds one TableRow per field in field order, so table child i always matches field i; the send
 * listener depends on that to read values back. A blank required field records its description and
 * shows a managed dialog, whose message onCreateDialog and onPrepareDialog fill in. Otherwise the
 * answers are serialized into a subscription_import document and handed to PostUserDataRunnable.
 */
package com.galtero;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.calretra.calretra.R;
import com.galtero.downloader.Subscription;
import com.galtero.downloader.Subscription.Field;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class SubscriptionActivity extends ManagedActivity {
    private final String TAG = this.getClass().getSimpleName();        

    /**
     * Intent extra keys read in onCreate; KEY_SUBSCRIPTIONDATA must carry a Subscription
     * Parcelable.
     */
    public static final String KEY_ISSUEID = "issueId";
    public static final String KEY_ITEMINDEX = "itemIndex";
    public static final String KEY_SUBSCRIPTIONDATA = "subData";

    private int issueId;
    private int itemIndex;
    private Subscription subscription;
    /**
     * These three values are written as attributes on the root element of every posted document.
     */
    private String publisherLogin = "publisher_login";
    private String publisherPassword = "publisher_pass";
    private String subscriptionId = "subscription_id";
    private String postDataUrl = "http://www.subscriptions.example/xml/subscription_import/";
    private TableLayout subscriptionFormLayout;
    private Button sendUserFormButton;
    /**
     * Used as a format string, with the missing field's description as its argument.
     */
    private String missingFieldMessage;
    private PostUserDataRunnable postUserDataRunnable;
    /**
     * Must be set before showDialog, because both dialog callbacks format their message from it.
     */
    private String missingFieldDesc;
    private static final int REQUIREDFIELDMISSING_DIALOG = 1;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.subscription);
	this.subscriptionFormLayout = (TableLayout) this.findViewById(R.id.subscriptionFormLayout);
	this.sendUserFormButton = (Button) this.findViewById(R.id.sendUserDataForm);
	this.missingFieldMessage = this.getResources().getString(R.string.subscriptionRequiredFieldMissingMessage);

	LayoutInflater li = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	TableRow singleFieldLayout = null;
	Bundle extras = this.getIntent().getExtras();
	// getExtras is dereferenced directly, so the starting intent must carry extras.
	this.issueId = extras.getInt(KEY_ISSUEID);
	this.itemIndex = extras.getInt(KEY_ITEMINDEX);
	Parcelable parcelable = extras.getParcelable(KEY_SUBSCRIPTIONDATA);
	this.subscription = (Subscription) parcelable;
	// Rows are appended in field order, and the send listener reads table child i as field i, so
	// these rows must be the table's only children.
	for (int i = 0; i < this.subscription.getFieldSize(); i++) {
	    Field field = this.subscription.getFieldAt(i);
	    String fieldType = field.getFieldType();
	
	    // The "select" type inflates a selection row, every other type a text row.
	    if (!fieldType.equals("select")) {
		singleFieldLayout = (TableRow) li.inflate(R.layout.subfield, null);
	    } else {
		singleFieldLayout = (TableRow) li.inflate(R.layout.subselfield, null);
	    }

	    TextView fieldDesc = (TextView) singleFieldLayout.findViewById(R.id.fieldDescription);
	    fieldDesc.setText(field.getDescription());
	    TextView fieldReq = (TextView) singleFieldLayout.findViewById(R.id.fieldRequired);
	    // INVISIBLE rather than GONE keeps the marker's space, so the rows stay aligned.
	    fieldReq.setVisibility(field.isFieldRequired() ? View.VISIBLE : View.INVISIBLE);

	    // Every type other than "select" is treated as text here.
	    if (!fieldType.equals("select")) {
		EditText text = (EditText) singleFieldLayout.findViewById(R.id.fieldInput);
	    } else {
		Spinner fieldSelectableInput = (Spinner) singleFieldLayout.findViewById(R.id.selectionValueSpinner);
		// Spinner positions equal indexes into this list, which lets the send listener map a
		// position back with getSelectionValueAt.
		fieldSelectableInput.setAdapter(new SelectableFieldAdapter(this, field.getSelectionValues()));
	    }
	    this.subscriptionFormLayout.addView(singleFieldLayout);
	}
	this.sendUserFormButton.setOnClickListener(this.sendButtonListener);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
	Dialog dialog = null;
	if (this.REQUIREDFIELDMISSING_DIALOG == id) {
	    AlertDialog.Builder bld = new AlertDialog.Builder(this);
	    bld.setCancelable(true)
		    .setIcon(android.R.drawable.ic_dialog_alert);
	    bld.setMessage(String.format(this.missingFieldMessage, this.missingFieldDesc));
	    dialog = bld.create();
	} else {
	    dialog = super.onCreateDialog(id);
	}
	return dialog;
    }

    /**
     * Managed dialogs are created once and then reused, so the message set in onCreateDialog would
     * go stale; this rewrites it with the current missingFieldDesc before each display.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
	if (this.REQUIREDFIELDMISSING_DIALOG == id) {
	    AlertDialog al = (AlertDialog) dialog;
	    al.setMessage(String.format(this.missingFieldMessage, this.missingFieldDesc));
	} else {
	    super.onPrepareDialog(id, dialog);
	}
    }

    private OnClickListener sendButtonListener = new OnClickListener() {

	@Override
	public void onClick(View v) {
	    boolean showRequiredFieldMissingAlert = false;
	    int fieldCount = subscription.getFieldSize();
	    Field field = null;
	    // One row per field: [i][0] is the element name and [i][1] the value sent.
	    String[][] forXml = new String[fieldCount][2];
	    for (int i = 0; i < fieldCount; i++) {
		field = subscription.getFieldAt(i);
		String fieldType = field.getFieldType();
		TableRow row = (TableRow) subscriptionFormLayout.getChildAt(i);
		forXml[i][0] = field.getFieldName();
		// Text is trimmed. The loop stops at the first blank required field, leaving field
		// pointing at it for the alert message.
		if (!fieldType.equals("select")) {
		    EditText textInput = (EditText) row.findViewById(R.id.fieldInput);
		    String fieldText = textInput.getText().toString().trim();
		    // A blank optional field is kept as "", which produces an empty element.
		    if (fieldText.equals("") && field.isFieldRequired()) {
			    showRequiredFieldMissingAlert = true;
			    break;
		    }
		    forXml[i][1] = fieldText;
		} else if (fieldType.equals("select")) {
		    Spinner selectableInput = (Spinner) row.findViewById(R.id.selectionValueSpinner);
		    // The selected position indexes the same list the adapter was built from; the value's
		    // printable name is what gets sent.
		    int spinnerIndex = selectableInput.getSelectedItemPosition();
		    forXml[i][1] = field.getSelectionValueAt(spinnerIndex).getPrintableName();
		}
	    }
	    
	    if (showRequiredFieldMissingAlert) {
		// field still holds the entry that broke the loop.
		missingFieldDesc = field.getDescription();
		showDialog(REQUIREDFIELDMISSING_DIALOG);
	    } else {
		// If serialization throws IOException, xmlData stays null and nothing is posted.
		String xmlData = null;
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter wr = new StringWriter();
		try {
		    serializer.setOutput(wr);
		    serializer.startDocument("UTF-8", true);
		    // With one field named city holding "Oslo", the output is a subscription_import
		    // element carrying the four attributes and containing <city>Oslo</city>.
		    serializer.startTag("", "subscription_import");
		    serializer.attribute("", "user", publisherLogin);
		    serializer.attribute("", "pass", publisherPassword);
		    serializer.attribute("", "method", "insert");
		    serializer.attribute("", "subscription_id", subscriptionId);
		    for (int i = 0; i < fieldCount; i++) {
			// Field names become element names as they stand, so each must be a valid XML name.
			serializer.startTag("", forXml[i][0]);
			serializer.text(forXml[i][1]);
			serializer.endTag("", forXml[i][0]);
		    }
		    serializer.endTag("", "subscription_import");
		    serializer.endDocument();
		    xmlData = new String(wr.toString());
		    wr.close();
		} catch (IOException e) {	}
		
		if (xmlData != null) {
		    postUserDataRunnable = new PostUserDataRunnable(xmlData);
		    // The network call runs off the UI thread. Its outcome is only logged, and the screen
		    // stays open either way.
		    new Thread(postUserDataRunnable).start();
		}
	    }
	}
    };

    /**
     * Feeds a field's selection values to its Spinner. BaseAdapter's drop-down view falls back to
     * getView, so both the closed spinner and its list show printable names.
     */
    private class SelectableFieldAdapter extends BaseAdapter {
	private Context context;
	private List<Field.SelectionValue> values;
	private LayoutInflater li;

	public SelectableFieldAdapter(Context ctx, List<Field.SelectionValue> values) {
	    super();
	    this.context = ctx;
	    this.values = values;
	    this.li = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
	    return this.values.size();
	}

	@Override
	public Object getItem(int position) {
	    return this.values.get(position);
	}

	@Override
	public long getItemId(int position) {
	    // A negative value id falls back to the row position.
	    int id  = this.values.get(position).getId();
	    return  id >= 0 ? id : position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    if (null == convertView) {
		// Assumes the root of simple_spinner_item is a TextView; recycled views are reused as they
		// are.
		convertView = this.li.inflate(android.R.layout.simple_spinner_item, null);
	    }
	    ((TextView)convertView).setText(this.values.get(position).getPrintableName());
	    return convertView;
	}
    }

    /**
     * Posts one serialized form; a new instance is created for each send.
     */
    private class PostUserDataRunnable implements Runnable {
	private String xlmData;

	public PostUserDataRunnable(String data) {
	    this.xlmData = data;
	}

	@Override
	public void run() {
	    try {
		HttpURLConnection conn = (HttpURLConnection) new URL(postDataUrl).openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		// The charset matches both the UTF-8 declaration in the XML and the encoding used for the
		// bytes written below.
		conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		OutputStream os = conn.getOutputStream();
		os.write(this.xlmData.getBytes("UTF-8"));
		os.close();
		// getResponseCode completes the request and reads the status; the response body is never
		// read.
		Log.v(TAG, "Subscription form sent, response " + conn.getResponseCode());
		conn.disconnect();
	    } catch (IOException e) {
		Log.e(TAG, "Subscription form not sent", e);
	    }
	}
	
    }
}
