package fr.welmevio.solemwf.activities;

/**
 * L'écran de module de la version "tryme", que ProductFragment ouvre pour tout produit dans cette
 * version seulement (le produit passé par App org/cpy/last). Pas atteint dans cette version.
 */
public class TryMeActivity extends BaseActivity {
}
