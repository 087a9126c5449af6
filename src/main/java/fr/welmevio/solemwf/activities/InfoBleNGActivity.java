package fr.welmevio.solemwf.activities;

/**
 * The identity and state of a Bluetooth module of the NG protocol (BL-AG, BL-IS and BL-IP of
 * firmware 5 and later): the screen of InfoActivity, with the same result 1 for the firmware
 * update.
 */
public class InfoBleNGActivity extends InfoActivity {
}
