package fr.welmevio.solemwf.activities;

// SKELETON (API only): the issue that owns this class replaces every body marked SKELETON.
public class WeekActivity extends BaseActivity {
}
