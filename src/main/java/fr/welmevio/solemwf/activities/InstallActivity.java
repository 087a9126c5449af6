package fr.welmevio.solemwf.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import fr.welmevio.httplink.URLAbortInst;
import fr.welmevio.httplink.URLInstallation;
import fr.welmevio.solemwf.R;
import fr.welmevio.wfblbases.CommunicationData;
import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblbases.ManufacturerData;
import fr.welmevio.xmllink.CtesXMLWF;
import fr.welmevio.xmllink.TcpManager;
import fr.welmevio.xmllink.XmlModule;

/**
 * Installation d'un module Wi-Fi en mode installation (à CtesWFBL.ADDRESSE_INSTALLATION, son point
 * d'accès): l'utilisateur donne le réseau Wi-Fi à rejoindre, écrit au module en HTTP (logiciel 4 et
 * plus) ou en XML (avant). Le module rejoint alors ce réseau, où la recherche de HelpWFActivity le
 * trouve. Extras: fr.welmevio.solemwf.type, .nbout, .mid, .vsoft.
 */
public class InstallActivity extends BaseActivity {

    private EditText mSsidEditText;
    private EditText mPwdEditText;
    private View mInstallButton;
    private ManufacturerData mMD;
    private CommunicationData mCD;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.install_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView) findViewById(R.id.enteteTextView)).setText(R.string.installation);

        // Le module tel que HelpWFActivity l'a trouvé, joint à son adresse d'installation
        Bundle extras = getIntent().getExtras();
        mMD = new ManufacturerData();
        mMD.setType(extras.getInt("fr.welmevio.solemwf.type"));
        mMD.setNbOut(extras.getInt("fr.welmevio.solemwf.nbout"));
        mMD.setIDWeb(extras.getString("fr.welmevio.solemwf.mid"));
        mMD.setVSoft(extras.getString("fr.welmevio.solemwf.vsoft"));
        mCD = new CommunicationData();
        mCD.setAddress(CtesWFBL.ADDRESSE_INSTALLATION);

        mSsidEditText = (EditText) findViewById(R.id.ssidEditText);
        mSsidEditText.setFilters(new InputFilter[] { mSsidInputFilter });
        mPwdEditText = (EditText) findViewById(R.id.pwdEditText);
        mPwdEditText.setFilters(new InputFilter[] { mPwdInputFilter });
        mInstallButton = findViewById(R.id.installButton);
    }

    /** Ecrit le réseau au module. */
    public void onClickInstall(View v) {
        String ssid = mSsidEditText.getText().toString();
        if (ssid.isEmpty()) {
            Toast.makeText(this, R.string.ssidvide, Toast.LENGTH_LONG).show();
            return;
        }
        String pwd = mPwdEditText.getText().toString();
        mInstallButton.setEnabled(false);
        mApp.mInfoManager.showProgress(this);
        if (mMD.getMajorVSoft() >= 4) {
            lieHTTP();
            new URLInstallation(mApp.mHTTPLink, mHandler).ecriture(false, "", "", new String[] { ssid, pwd });
        } else {
            TcpManager tcpMgr = new TcpManager(mHandler, CtesWFBL.ADDRESSE_INSTALLATION);
            tcpMgr.setCommand(new XmlModule().installationRequest(ssid, pwd), CtesXMLWF.HRSTEMPS_XML_SECTEUR);
            new Thread(tcpMgr).start();
        }
    }

    @Override
    public void onBackPressed() {
        // Le module en HTTP est prévenu que l'installation n'aura pas lieu
        if (mMD.getMajorVSoft() >= 4 && mInstallButton.isEnabled()) {
            lieHTTP();
            new URLAbortInst(mApp.mHTTPLink, new Handler()).lecture(false, "", "");
        }
        super.onBackPressed();
    }

    private void lieHTTP() {
        mApp.mHTTPLink.mMDToUse = mMD;
        mApp.mHTTPLink.mCDToUse = mCD;
    }

    private void finInstallation(boolean ok) {
        mApp.mInfoManager.hide();
        mSoundPlayer.playSound(ok);
        if (ok) {
            // Le module XML rejoint le réseau: la liste des modules le cherchera sans question
            if (mMD.getMajorVSoft() < 4) {
                mApp.mbXMLLastInstalledWF = true;
            }
            Toast.makeText(this, getString(R.string.installationterminee, mSsidEditText.getText()), Toast.LENGTH_LONG).show();
            finish();
            overridePendingTransition(R.anim.reverse_out, R.anim.reverse_in);
        } else {
            mInstallButton.setEnabled(true);
            Toast.makeText(this, R.string.installationechouee, Toast.LENGTH_LONG).show();
        }
    }

    /** Fin de l'écriture: message 12 (HTTP) ou réponse TcpManager (XML). */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == CtesWFBL.NOTIFICATION_END_WORKURL) {
                finInstallation(msg.getData().getInt(CtesWFBL.INBUNDLE_NOTIFICATION_CODE_RESULTAT) == CtesWFBL.IRLT_SUCCES);
            } else {
                finInstallation(msg.what == CtesXMLWF.TCP_REPONSE && new XmlModule()
                        .parseXml(msg.getData().getString(CtesXMLWF.TCP_ANSWER)).getStringArrayList(CtesXMLWF.TAG_ERREURS) == null);
            }
        }
    };
}
