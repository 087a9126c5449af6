package fr.welmevio.xmllink;

/** Un ancien WF-MB: la demande de ses modules associés ("devices"). */
public class XmlBorne extends XmlModule {

    public String inventoryRequest() {
        return requete(CtesXMLWF.COMMANDE_INVENTAIRE);
    }
}
