/*
 * Backs the home list with the shared product list, using groups only: each product is one group
 * with no children. Each row shows name, manufacturer type and online state, with signal and
 * battery icons whose visibility depends on the module type. Taps and long presses go to the
 * ProductFragment, gated by the list's enabled state at the moment of the touch. The list
 * reference is kept as given, so changes to it appear once the adapter is notified.
 */
package fr.welmevio.solemwf.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.fragments.ProductFragment;
import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblbases.WFBLUtils;
import fr.welmevio.wfblshared.Product;

/**
 * La liste des modules de l'accueil: une ligne par produit de la liste partagée (nom, type, état,
 * signal et batterie, comme les écrans de module les montrent). Toucher une ligne appelle
 * handleGridClick, un appui long handleGridLongClick; une liste désactivée n'ouvre rien.
 */
public class HomeGridAdapter extends BaseExpandableListAdapter {

    private final ProductFragment mFragment;
    /**
     * The caller's list object itself; rows reflect its current contents on each redraw.
     */
    private final ArrayList<Product> mProducts;

    public HomeGridAdapter(ProductFragment fragment, ArrayList<Product> products) {
        mFragment = fragment;
        mProducts = products;
    }

    @Override
    public int getGroupCount() { return mProducts.size(); }

    /**
     * Zero children means no group ever expands, so getChild and getChildView are never needed.
     */
    @Override
    public int getChildrenCount(int groupPosition) { return 0; }

    @Override
    public Object getGroup(int groupPosition) { return mProducts.get(groupPosition); }

    @Override
    public Object getChild(int groupPosition, int childPosition) { return null; }

    /**
     * Ids are plain positions, which is why hasStableIds returns false.
     */
    @Override
    public long getGroupId(int groupPosition) { return groupPosition; }

    @Override
    public long getChildId(int groupPosition, int childPosition) { return childPosition; }

    @Override
    public boolean hasStableIds() { return false; }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) { return false; }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, final ViewGroup parent) {
        Context context = parent.getContext();
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.home_listitem, parent, false);
        // Final so the listeners capture it. Each bind installs new listeners, replacing those
        // left on a recycled row by another product.
        final Product p = mProducts.get(groupPosition);
        int type = p.mMD.getType();
        boolean online = p.mCD.isOnline();

        ((TextView) row.findViewById(R.id.titleTextView)).setText(p.mGD.getName());
        ((TextView) row.findViewById(R.id.infoTextView)).setText(WFBLUtils.DonneLibelleManufacturerType(type) + " - "
                + context.getString(online ? R.string.statutenligne : R.string.statuthorsligne));

        ImageView rssi = (ImageView) row.findViewById(R.id.rssiImageView);
        // An offline module shows the level-0 icons whatever its last reported values: with signal
        // 3 it still shows rssi0.
        rssi.setImageResource(context.getResources().getIdentifier("rssi" + (online ? p.mGD.getRssi() : 0), "drawable", context.getPackageName()));
        // Signal is shown for Bluetooth and WFIP types. INVISIBLE rather than GONE keeps the
        // icon's space, so rows stay aligned.
        rssi.setVisibility(Product.isBluetooth(type) || type == CtesWFBL.MTYPE_WFIP_EU || type == CtesWFBL.MTYPE_WFIP_US ? View.VISIBLE : View.INVISIBLE);
        ImageView battery = (ImageView) row.findViewById(R.id.batteryImageView);
        battery.setImageResource(context.getResources().getIdentifier("battery" + (online ? p.mGD.getBatterie() : 0), "drawable", context.getPackageName()));
        // Same rule for the battery: shown only for types WFBLUtils.isBattery accepts, and it
        // keeps its space otherwise.
        battery.setVisibility(WFBLUtils.isBattery(type) ? View.VISIBLE : View.INVISIBLE);

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked at click time, so disabling the list blocks any opening without
                // rebinding the rows.
                if (parent.isEnabled()) mFragment.handleGridClick(p);
            }
        });
        row.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (parent.isEnabled()) mFragment.handleGridLongClick(p, v);
                // Returns true even when the list is disabled, so the long press is consumed and
                // no ordinary click follows it.
                return true;
            }
        });
        return row;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Never reached, since getChildrenCount is always 0.
        return null;
    }
}
