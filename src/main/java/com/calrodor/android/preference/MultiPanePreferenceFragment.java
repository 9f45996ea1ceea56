/*
 * onCreate fills headers through the onBuildHeaders hook. onCreateView shows them in a
 * single-choice list whose clicks go to a ListItemClickListener. showHeader and showFragment put a
 * page in the child pane and mark its header through selectHeader. A subclass supplies the
 * headers, usually with loadHeaders. It must also return true from isValidFragment for its pages,
 * because this base returns false and showFragment then throws.
 */
package com.calrodor.android.preference;

import android.app.Fragment;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceActivity.Header;
import android.preference.PreferenceFragment;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.calrodor.android.apps.xcdvr1.R;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

import app.adas.core.MessageHandler;
import app.ui.ListItemClickListener;
import audio.AppUtils;
import ui.header.HeaderAdapter;

/**
 * A preference fragment with the header list on the left and the selected page on the right,
 * the way PreferenceActivity shows headers on a large screen.
 */
public class MultiPanePreferenceFragment extends PreferenceFragment {

    /** View id of the pane that shows the selected page. */
    public static int pane = R.id.prefs_pane;

    /**
     * Owned by this fragment and shared with the adapter. selectHeader finds rows by their index
     * here.
     */
    public final ArrayList<Header> headers = new ArrayList<Header>();
    public HeaderAdapter headerAdapter;
    public ListView screenView;
    public Header selectedHeader;
    public final MessageHandler handler = new MessageHandler(this, 3);

    public boolean isValidFragment(String fragmentName) {
        return false;
    }

    public void onBuildHeaders(ArrayList<Header> target) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clearing first keeps a repeated onCreate from adding the headers twice.
        headers.clear();
        onBuildHeaders(headers);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.multipane_preference, container, false);
        headerAdapter = new HeaderAdapter(getActivity(), headers, R.layout.preference_header_item, true);
        screenView = (ListView) root.findViewById(android.R.id.list);
        screenView.setAdapter(headerAdapter);
        // Single choice, so setItemChecked in selectHeader leaves one highlighted row.
        screenView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        screenView.setOnItemClickListener(new ListItemClickListener(this, 1));
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Queues message 1 on handler after the activity exists, instead of acting inline.
        handler.sendEmptyMessage(1);
    }

    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    /**
     * Adds a header to target for each &lt;header&gt; of a preference-headers XML: its id, title,
     * summary and page (fragment), with the page's arguments from its &lt;extra&gt; elements.
     */
    public void loadHeaders(int xmlRes, List<Header> target) {
        Resources res = getResources();
        XmlResourceParser parser = res.getXml(xmlRes);
        AttributeSet attrs = Xml.asAttributeSet(parser);
        Header header = null;
        try {
            int type;
            // Walks every event until the end of the document and acts only on start tags.
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                String tag = parser.getName();
                if ("header".equals(tag)) {
                    // Each header is added at once, so later extra tags change the object already
                    // in target.
                    header = new Header();
                    // A header without an id gets HEADER_ID_UNDEFINED. A missing title or summary
                    // gets 0.
                    header.id = attrs.getAttributeResourceValue(ANDROID, "id", (int) PreferenceActivity.HEADER_ID_UNDEFINED);
                    header.titleRes = attrs.getAttributeResourceValue(ANDROID, "title", 0);
                    header.summaryRes = attrs.getAttributeResourceValue(ANDROID, "summary", 0);
                    header.fragment = attrs.getAttributeValue(ANDROID, "fragment");
                    target.add(header);
                } else if ("extra".equals(tag) && header != null) {
                    // The Bundle is created on the first extra, so a header without extras keeps
                    // null arguments.
                    if (header.fragmentArguments == null) {
                        header.fragmentArguments = new Bundle();
                    }
                    res.parseBundleExtra("extra", attrs, header.fragmentArguments);
                    AppUtils.skipXmlElement(parser);
                } else if (!"preference-headers".equals(tag)) {
                    AppUtils.skipXmlElement(parser);
                }
            }
        } catch (Exception e) {
            // Parse and I/O failures all come out as one unchecked exception.
            throw new RuntimeException("Cannot read the settings headers", e);
        } finally {
            parser.close();
        }
    }

    /**
     * Shows the named page in the pane, selecting the first header that names it.
     */
    public void showFragment(String fragmentName, Bundle args) {
        // Only the first header that names the page is selected. The selection is made before the
        // validity check, so it stays even when the check throws.
        for (Header h : headers) {
            if (fragmentName.equals(h.fragment)) {
                selectHeader(h);
                break;
            }
        }
        if (!isValidFragment(fragmentName)) {
            throw new IllegalArgumentException("Invalid fragment for this activity: " + fragmentName);
        }
        Fragment f = Fragment.instantiate(getActivity(), fragmentName, args);
        // commitAllowingStateLoss commits even after state is saved; such a change can be lost
        // when the fragment is restored.
        getChildFragmentManager().beginTransaction().replace(pane, f).commitAllowingStateLoss();
    }

    public void showHeader(Header header) {
        // A header without a page does nothing.
        if (header.fragment != null) {
            showFragment(header.fragment, header.fragmentArguments);
            // Selects this exact header, which matters when two headers name the same page.
            selectHeader(header);
        }
    }

    public void selectHeader(Header header) {
        selectedHeader = header;
        // Before onCreateView there is no list. The choice is kept in selectedHeader.
        if (screenView != null) {
            screenView.setItemChecked(headers.indexOf(header), true);
        }
    }
}
