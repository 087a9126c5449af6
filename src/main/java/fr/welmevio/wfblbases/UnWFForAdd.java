package fr.welmevio.wfblbases;

/** Un module Wi-Fi trouvé sur le réseau local, candidat à l'ajout. */
public class UnWFForAdd {
    public String mMSN;             // Numéro de série
    public int mMType;              // Type de module
    public int mNbVoies;            // Nombre de sorties
    public String mVSoft;           // Version logicielle "M.m"
    public String mIHard;           // Indice matériel
    public String mNom;
    public String mAdIP;            // Adresse IP
    public String mMID;             // Identifiant web
    public String mMacAddr;         // Adresse MAC "AA:BB:CC:DD:EE:FF"
    public boolean mbInstallation;  // Module en mode installation
}
