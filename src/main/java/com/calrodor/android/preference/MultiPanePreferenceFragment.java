package com.calrodor.android.preference;

import android.app.Fragment;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.preference.PreferenceActivity.Header;
import android.preference.PreferenceFragment;
import android.util.AttributeSet;
import android.util.TypedValue;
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
        headers.clear();
        onBuildHeaders(headers);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.multipane_preference, container, false);
        headerAdapter = new HeaderAdapter(getActivity(), headers, R.layout.preference_header_item, true);
        screenView = (ListView) root.findViewById(android.R.id.list);
        screenView.setAdapter(headerAdapter);
        screenView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        screenView.setOnItemClickListener(new ListItemClickListener(this, 1));
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        handler.sendEmptyMessage(1);
    }

    /**
     * Reads the &lt;header&gt; elements of a preference-headers XML into target.
     */
    public void loadHeaders(int xmlRes, List<Header> target) {
        Resources res = getResources();
        XmlResourceParser parser = null;
        try {
            parser = res.getXml(xmlRes);
            AttributeSet attrs = Xml.asAttributeSet(parser);
            int type;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT && type != XmlPullParser.START_TAG) {
            }
            if (!"preference-headers".equals(parser.getName())) {
                throw new RuntimeException("XML document must start with <preference-headers> tag; found "
                        + parser.getName() + " at " + parser.getPositionDescription());
            }
            int outerDepth = parser.getDepth();
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
                    && (type != XmlPullParser.END_TAG || parser.getDepth() > outerDepth)) {
                if (type == XmlPullParser.END_TAG || type == XmlPullParser.TEXT) {
                    continue;
                }
                if ("header".equals(parser.getName())) {
                    target.add(readHeader(res, parser, attrs));
                } else {
                    AppUtils.skipXmlElement(parser);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Error parsing headers", e);
        } finally {
            if (parser != null) {
                parser.close();
            }
        }
    }

    /** The header attributes, sorted as obtainStyledAttributes needs them. */
    private static final int[] HEADER_ATTRS = {android.R.attr.title, android.R.attr.icon, android.R.attr.id,
            android.R.attr.summary, android.R.attr.fragment, android.R.attr.breadCrumbTitle,
            android.R.attr.breadCrumbShortTitle};

    static {
        java.util.Arrays.sort(HEADER_ATTRS);
    }

    private Header readHeader(Resources res, XmlResourceParser parser, AttributeSet attrs) throws Exception {
        Header header = new Header();
        int[] sorted = HEADER_ATTRS;
        TypedArray sa = getActivity().obtainStyledAttributes(attrs, sorted);
        header.id = sa.getResourceId(indexOf(sorted, android.R.attr.id), (int) android.preference.PreferenceActivity.HEADER_ID_UNDEFINED);
        TypedValue tv = sa.peekValue(indexOf(sorted, android.R.attr.title));
        if (tv != null && tv.type == TypedValue.TYPE_STRING) {
            if (tv.resourceId != 0) {
                header.titleRes = tv.resourceId;
            } else {
                header.title = tv.string;
            }
        }
        tv = sa.peekValue(indexOf(sorted, android.R.attr.summary));
        if (tv != null && tv.type == TypedValue.TYPE_STRING) {
            if (tv.resourceId != 0) {
                header.summaryRes = tv.resourceId;
            } else {
                header.summary = tv.string;
            }
        }
        header.iconRes = sa.getResourceId(indexOf(sorted, android.R.attr.icon), 0);
        header.fragment = sa.getString(indexOf(sorted, android.R.attr.fragment));
        header.breadCrumbTitle = sa.getText(indexOf(sorted, android.R.attr.breadCrumbTitle));
        header.breadCrumbShortTitle = sa.getText(indexOf(sorted, android.R.attr.breadCrumbShortTitle));
        sa.recycle();

        Bundle curBundle = new Bundle();
        int innerDepth = parser.getDepth();
        int type;
        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
                && (type != XmlPullParser.END_TAG || parser.getDepth() > innerDepth)) {
            if (type == XmlPullParser.END_TAG || type == XmlPullParser.TEXT) {
                continue;
            }
            String innerName = parser.getName();
            if ("extra".equals(innerName)) {
                res.parseBundleExtra("extra", attrs, curBundle);
                AppUtils.skipXmlElement(parser);
            } else if ("intent".equals(innerName)) {
                header.intent = Intent.parseIntent(res, parser, attrs);
            } else {
                AppUtils.skipXmlElement(parser);
            }
        }
        if (curBundle.size() > 0) {
            header.fragmentArguments = curBundle;
        }
        return header;
    }

    private static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Shows the named page in the pane, selecting the first header that names it.
     */
    public void showFragment(String fragmentName, Bundle args) {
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
        getChildFragmentManager().beginTransaction().replace(pane, f).commitAllowingStateLoss();
    }

    public void showHeader(Header header) {
        if (header.fragment != null) {
            showFragment(header.fragment, header.fragmentArguments);
            selectHeader(header);
        }
    }

    public void selectHeader(Header header) {
        selectedHeader = header;
        if (screenView != null) {
            screenView.setItemChecked(headers.indexOf(header), true);
        }
    }
}
