/*
 * Shows one row per station, with the station's name and its duration from mTimes as formatted by
 * formatDuree. No items are stored: getCount and getView read the product and the array, so
 * setTimes, or notifyDataSetChanged after an in-place edit, is enough to refresh.
 */
package fr.welmevio.solemwf.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fr.welmevio.solemwf.R;
import fr.welmevio.wfblshared.Product;

/**
 * Les durées (secondes) des stations d'un programme, une ligne par station du produit. Le tableau
 * est gardé tel quel: DureeDialog le modifie en place.
 */
public class DureesListAdapter extends ArrayAdapter<String> {

    private final Product mProduct;
    private final int mResource;
    private int[] mTimes;

    public DureesListAdapter(Context context, int resource, Product product, int[] times) {
        // The superclass list stays empty; the overrides below supply the count and the rows.
        super(context, resource);
        mResource = resource;
        mProduct = product;
        mTimes = times;
    }

    /**
     * Replaces the array reference and redraws at once.
     */
    public void setTimes(int[] times) {
        mTimes = times;
        notifyDataSetChanged();
    }

    /** "1 h 05", "20 min", or "-" for a station not watered. */
    public static String formatDuree(int secondes) {
        // Seconds are truncated to whole minutes. For example, 59 s shows "-", 1200 s shows "20
        // min", and 3900 s is 65 minutes, shown as "1 h 05".
        int minutes = secondes / 60;
        if (minutes == 0) return "-";
        return (minutes < 60) ? String.format("%d min", minutes) : String.format("%d h %02d", minutes / 60, minutes % 60);
    }

    @Override
    public int getCount() {
        // Capped by both the output count and the station array, so every position indexes
        // mStations; mTimes must be at least that long.
        return Math.min(mProduct.mMD.getNbOut(), mProduct.mID.mStations.length);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = (convertView != null) ? convertView : LayoutInflater.from(getContext()).inflate(mResource, parent, false);
        ((TextView) row.findViewById(R.id.titleTextView)).setText(mProduct.mID.mStations[position].getName());
        ((TextView) row.findViewById(R.id.infoTextView)).setText(formatDuree(mTimes[position]));
        return row;
    }
}
