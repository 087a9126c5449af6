package fr.welmevio.solemwf.fragments;

import android.support.v4.app.Fragment;

/**
 * Page 0 de l'accueil en mode "professionnel" (la liste des clients). Ce mode n'est pas atteint:
 * MainActivity.userType vaut toujours "client".
 */
public class CustomersFragment extends Fragment {
}
