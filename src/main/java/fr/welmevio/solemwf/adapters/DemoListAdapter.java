/*
 * One-row ArrayAdapter: its single item is the demonstration label, drawn as the title of a row
 * from the given layout, with a fixed info text beneath it.
 */
package fr.welmevio.solemwf.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fr.welmevio.solemwf.R;

/**
 * La ligne unique qui ouvre l'écran de démonstration du type de module choisi.
 */
public class DemoListAdapter extends ArrayAdapter<String> {

    private final int mLayout;

    public DemoListAdapter(Context context, int layout) {
        // The item array holds exactly one string, so getCount is always 1.
        super(context, layout, new String[] { context.getString(R.string.demonstration) });
        mLayout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates mLayout itself because the row needs two text views, titleTextView and
        // infoTextView, rather than the single one ArrayAdapter fills.
        View row = (convertView != null) ? convertView : LayoutInflater.from(getContext()).inflate(mLayout, parent, false);
        ((TextView) row.findViewById(R.id.titleTextView)).setText(getItem(position));
        ((TextView) row.findViewById(R.id.infoTextView)).setText(R.string.demonstrationinfo);
        return row;
    }
}
