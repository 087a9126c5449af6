package fr.welmevio.xmllink;

/** Un ancien module relais: son "statut" est la liste de ses lignes (lue par XmlModule). */
public class XmlAutomat extends XmlModule {
}
