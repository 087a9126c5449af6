/*
 * ArrayAdapter over cycle names that draws the row at mCurrentCycle in green and every other row
 * in black. setCurrentCycle moves the highlight and redraws.
 */
package fr.welmevio.solemwf.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import fr.welmevio.solemwf.R;

/**
 * Liste des cycles d'un programme; le cycle en cours est affiché en couleur.
 */
public class CycleAdapter extends ArrayAdapter<String> {

    /**
     * -1 matches no position, so nothing is highlighted until setCurrentCycle is called; any
     * out-of-range index behaves the same way.
     */
    private int mCurrentCycle = -1;

    public CycleAdapter(Context context, int resource, ArrayList<String> cycles) {
        super(context, resource, cycles);
    }

    public void setCurrentCycle(int cycle) {
        mCurrentCycle = cycle;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The row layout's root must be a TextView for this cast. The colour is set on every bind
        // because recycled rows keep their previous colour.
        TextView row = (TextView) super.getView(position, convertView, parent);
        row.setTextColor(ContextCompat.getColor(getContext(),
                (position == mCurrentCycle) ? R.color.welmevio_green : android.R.color.black));
        return row;
    }
}
