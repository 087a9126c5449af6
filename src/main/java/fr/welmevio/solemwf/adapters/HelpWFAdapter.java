/*
 * Puts two kinds of row in one list. The first NB_AIDES positions are help lines, and the rest are
 * found modules, shifted by NB_AIDES through getCount and getItem. setWfType picks the help text
 * array and the manufacturer label; setShowSearch toggles the spinner and wording on the last help
 * line. Neither setter redraws, so callers refresh the list after using them.
 */
package fr.welmevio.solemwf.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import fr.welmevio.solemwf.R;
import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblbases.WFBLUtils;
import fr.welmevio.wfblshared.Product;

/**
 * Lignes de l'aide à l'ajout d'un module: NB_AIDES lignes d'aide pour le type choisi (la dernière
 * tourne pendant la recherche), puis une ligne par module trouvé (Bundle aux clés CtesWFBL.INBUNDLE_*).
 */
public class HelpWFAdapter extends ArrayAdapter<Bundle> {
    /**
     * The first four rows come from a help string array; the fifth is the search status line.
     */
    public static final int NB_AIDES = 5;

    private final int mLayout;
    private int mWfType;
    private boolean mShowSearch;

    public HelpWFAdapter(Context context, int layout, ArrayList<Bundle> modules) {
        super(context, layout, modules);
        mLayout = layout;
    }

    /**
     * Does not call notifyDataSetChanged; rows already drawn keep the old type's text until the
     * list is refreshed.
     */
    public void setWfType(int type) { mWfType = type; }

    public void setShowSearch(boolean show) { mShowSearch = show; }

    /**
     * Module n of the list appears at position NB_AIDES + n; getItem undoes that shift.
     */
    @Override
    public int getCount() { return NB_AIDES + super.getCount(); }

    /** Le module de la ligne, null pour une ligne d'aide. */
    @Override
    public Bundle getItem(int position) { return (position < NB_AIDES) ? null : super.getItem(position - NB_AIDES); }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = (convertView != null) ? convertView : LayoutInflater.from(getContext()).inflate(mLayout, parent, false);
        TextView title = (TextView) row.findViewById(R.id.titleTextView);
        TextView info = (TextView) row.findViewById(R.id.infoTextView);
        ImageView image = (ImageView) row.findViewById(R.id.productImageView);
        // Set on every row because a recycled view may still show the spinner. Only row 4
        // (NB_AIDES - 1) shows it, and only while the search is on.
        row.findViewById(R.id.searchProgressBar).setVisibility(
                (position == NB_AIDES - 1 && mShowSearch) ? View.VISIBLE : View.GONE);
        Bundle module = getItem(position);
        if (module == null) {
            // Bluetooth types use aidebl, the two WFIP types aidewfip, and all others aidewf. The
            // chosen array needs at least NB_AIDES - 1 entries.
            int aides = Product.isBluetooth(mWfType) ? R.array.aidebl
                    : (mWfType == CtesWFBL.MTYPE_WFIP_EU || mWfType == CtesWFBL.MTYPE_WFIP_US) ? R.array.aidewfip : R.array.aidewf;
            // Rows 0 to 3 use their entry as a format string, with the manufacturer label as its
            // argument. Row 4 shows recherche while searching and modulestrouves otherwise.
            title.setText((position < NB_AIDES - 1)
                    ? String.format(getContext().getResources().getStringArray(aides)[position], WFBLUtils.DonneLibelleManufacturerType(mWfType))
                    : getContext().getString(mShowSearch ? R.string.recherche : R.string.modulestrouves));
            // Cleared so a recycled module row does not leave its serial number or signal icon on
            // a help row.
            info.setText("");
            image.setImageDrawable(null);
        } else {
            title.setText(module.getString(CtesWFBL.INBUNDLE_NAME));
            // The serial number, with the eninstallation label appended when INBUNDLE_IN_INST is
            // true.
            info.setText(module.getBoolean(CtesWFBL.INBUNDLE_IN_INST)
                    ? module.getString(CtesWFBL.INBUNDLE_MSN) + " - " + getContext().getString(R.string.eninstallation)
                    : module.getString(CtesWFBL.INBUNDLE_MSN));
            // The icon is found by name, so a level of 3 loads the drawable rssi3.
            image.setImageResource(getContext().getResources().getIdentifier("rssi" + module.getInt(CtesWFBL.INBUNDLE_RSSI),
                    "drawable", getContext().getPackageName()));
        }
        return row;
    }
}
