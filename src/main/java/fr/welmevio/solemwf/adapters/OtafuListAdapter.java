package fr.welmevio.solemwf.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/** The entries of a folder in OtafuListActivity: file names, and folder names ending with "/". */
public class OtafuListAdapter extends ArrayAdapter<String> {

    public OtafuListAdapter(Context context, ArrayList<String> files) {
        super(context, android.R.layout.simple_list_item_1, files);
    }
}
