/*
 * Shows the copy product's current name, cursor at the end, with the length limit for the module's
 * link type. On OK a non-empty name is written into that copy and posted to the owner's Handler as
 * NAME_OK, with the name in the message's Bundle. The module itself only changes when the screen
 * sends the copy.
 */
package fr.welmevio.solemwf.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.activities.BaseActivity;
import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblshared.Product;

/**
 * Dialog for the module name (WFBLActivity.onClickName). OK writes the new name in cpyProduct, to
 * be sent with the screen's next Send, and tells the owner with NAME_OK; the name is also in the
 * data under NAME_RESULT_KEY. The length is the one the module's link carries.
 */
public class NameDialog extends AlertDialog {
    public static final int NAME_OK = 5128523;
    public static final String NAME_RESULT_KEY = "nom";

    private final Handler mOwnerHandler;
    private final BaseActivity mActivity;

    public NameDialog(Context context, Handler handler) {
        super(context);
        // The context has to be a BaseActivity, because the dialog sets and reads its name-filter
        // fields; any other context makes this cast throw.
        mActivity = (BaseActivity) context;
        mOwnerHandler = handler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Edits the copy product held by the application rather than a private copy, so the new
        // name shows up wherever that copy is read.
        final Product cpy = BaseActivity.mApp.getCpyProduct();
        View view = getLayoutInflater().inflate(R.layout.simple_edittext_layout, null);
        final EditText nomEditText = (EditText) view.findViewById(R.id.editText);
        nomEditText.setText(cpy.mGD.getName());
        nomEditText.setSelection(nomEditText.length());
        // Chooses the length for Bluetooth or Wi-Fi modules from the module type and stores it on
        // the activity before its name filter is attached to the field.
        mActivity.mMaxLenghtInputFilter = Product.isBluetooth(cpy.mMD.getType()) ? CtesWFBL.TAILLE_SZNOMBL : CtesWFBL.TAILLE_SZNOMWF;
        nomEditText.setFilters(new InputFilter[] { mActivity.mNameInputFilter });

        setTitle(R.string.ChangerNom);
        setMessage(mActivity.getString(R.string.changerlenommessage));
        setView(view);
        setButton(BUTTON_POSITIVE, mActivity.getString(R.string.valider), new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String nom = nomEditText.getText().toString();
                // An empty name leaves the copy unchanged and sends no message; the dialog still
                // closes, as an AlertDialog does after any button click.
                if (nom.isEmpty()) {
                    return;
                }
                cpy.mGD.setName(nom);
                Message msg = Message.obtain(mOwnerHandler, NAME_OK);
                Bundle data = new Bundle(1);
                data.putString(NAME_RESULT_KEY, nom);
                msg.setData(data);
                msg.sendToTarget();
            }
        });
        setButton(BUTTON_NEGATIVE, mActivity.getString(R.string.annuler), (OnClickListener) null);
        super.onCreate(savedInstanceState);
        // The buttons exist only after super.onCreate, which is why their colors are set after
        // this call.
        getButton(BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mActivity, R.color.welmevio_green));
        getButton(BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mActivity, R.color.welmevio_green));
    }
}
