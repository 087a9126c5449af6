package fr.welmevio.solemwf.activities;

/**
 * La fiche d'un client, ouverte par MainActivity.onClickAddCustomer (extra "requestType", requête 4)
 * en mode "professionnel". Ce mode n'est pas atteint: MainActivity.userType vaut toujours "client".
 */
public class PersonalActivity extends BaseActivity {
}
