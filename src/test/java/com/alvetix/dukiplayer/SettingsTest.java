/*
 * Runs the settings screen, the start-up lock, the password change screen and the home toolbar's
 * items through Robolectric. Each screen is built from the intent the previous one recorded.
 * Preferences are set either by tapping their rows in the settings list or by writing the default
 * SharedPreferences before HomeActivity is built, since the theme, first tab, language and lock
 * take effect as it starts. The fingerprint tests fake a sensor, an enrolled finger and a secure
 * keyguard. One of them installs an in-memory provider named AndroidKeyStore so the app can create
 * its key; without it the lock falls back to the keypad. Dialogs and toasts are checked through
 * Robolectric's shadows.
 */
package com.alvetix.dukiplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.support.v4.view.ViewPager;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alvetix.dukiplayer.core.util.CacheUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

/** Settings, the password lock and change, About and the toolbar's actions. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The app's default SharedPreferences, fetched again after every reset.
     */
    private SharedPreferences prefs;

    @Before
    public void reset() throws Exception {
        // Clears the caches and points the app's URL settings at the local server. Storage,
        // network and fingerprint permissions are then granted before any screen is built.
        TestHost.reset();
        TestHost.grantStorage();
        prefs = PreferenceManager.getDefaultSharedPreferences(TestHost.app());
    }

    private static HomeActivity home() {
        // Builds and fully sets up HomeActivity without waiting for its file scans, which these
        // tests do not need.
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private static SettingsActivity openSettings(HomeActivity home) {
        // Robolectric records started activities instead of launching them. The settings screen is
        // therefore built here from the recorded intent, after checking that intent's target
        // class.
        shadowOf(home).clickMenuItem(R.id.settings);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
    }

    private static void click(SettingsActivity settings, String key) {
        // Finds the list row whose adapter item is this very Preference object and performs an
        // item click at that position, as a tap would. A key that is not listed clicks nothing.
        ListView list = (ListView) settings.fragment.getView().findViewById(android.R.id.list);
        Preference pref = settings.fragment.findPreference(key);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == pref) list.performItemClick(null, i, 0);
    }

    private static void press(View lock, String digits) {
        // For each digit, clicks every keypad key whose R.id.btn text equals it, so "1234" presses
        // four keys in order. A digit with no matching key is passed over without failing.
        ViewGroup keypad = (ViewGroup) lock.findViewById(R.id.gridLayout);
        for (char digit : digits.toCharArray())
            for (int i = 0; i < keypad.getChildCount(); i++) {
                TextView key = (TextView) keypad.getChildAt(i).findViewById(R.id.btn);
                if (key.getText().toString().equals("" + digit)) key.performClick();
            }
    }

    private static String dialogText(Dialog dialog) {
        // Reads the message view R.id.txt_dia of the app's own dialog layout, which is shared by
        // the confirm, restart and exit dialogs.
        return ((TextView) dialog.findViewById(R.id.txt_dia)).getText().toString();
    }

    @Test
    public void settingsListsEveryPreferenceClearsSuggestionsAndResetsThePassword() throws Exception {
        // Seeds one saved query and a password of 4321, so both clearing and resetting have
        // something to change.
        CacheUtils.writeCache(new JSONObject().put("filesArr", new JSONArray().put("cats")).toString(), "lclsugg");
        prefs.edit().putString("pref_pwd", "4321").commit();
        SettingsActivity settings = openSettings(home());
        // Each of these eleven keys must be present in the settings fragment; the key itself is
        // the failure message.
        for (String key : Arrays.asList("pref_welcome_tab", "pref_tab_text", "pref_appearance", "default_language",
                "pref_extensions", "pref_display_style", "pref_safe_mode", "pref_autoplay", "pref_password_protect",
                "pref_change_password", "pref_clear_search_suggestions"))
            assertNotNull(key, settings.fragment.findPreference(key));

        // Clearing asks first. Only Yes empties the saved queries and shows the cleared toast.
        click(settings, "pref_clear_search_suggestions");
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.dialog_message_delete_confirm), dialogText(confirm));
        confirm.findViewById(R.id.btn_yes).performClick();
        assertEquals(0, CacheUtils.readCache("lclsugg").length());
        assertEquals(settings.getString(R.string.history_cleared), ShadowToast.getTextOfLatestToast());

        // Turning the lock on sets the stored password to 0000, replacing the seeded 4321.
        click(settings, "pref_password_protect");
        assertTrue(prefs.getBoolean("pref_password_protect", false));
        assertEquals("0000", prefs.getString("pref_pwd", null));
    }

    @Test
    public void onlyLanguageAppearanceTabTextAndExtensionsOfferTheRestart() {
        SettingsActivity settings = openSettings(home());
        // Counts the dialogs already shown, so only those raised by the changes below are
        // compared.
        int shown = ShadowDialog.getShownDialogs().size();
        ((CheckBoxPreference) settings.fragment.findPreference("pref_safe_mode")).setChecked(false);
        ((ListPreference) settings.fragment.findPreference("pref_display_style")).setValue("1");
        // Safe mode and display style change without any restart prompt.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        ((ListPreference) settings.fragment.findPreference("default_language")).setValue("es");
        ((ListPreference) settings.fragment.findPreference("pref_appearance")).setValue("2");
        ((CheckBoxPreference) settings.fragment.findPreference("pref_tab_text")).setChecked(false);
        ((MultiSelectListPreference) settings.fragment.findPreference("pref_extensions"))
                .setValues(new HashSet<>(Arrays.asList(".mkv")));
        // Language, appearance, tab text and extensions each show exactly one prompt, four in all,
        // and every one carries the restart message.
        assertEquals(shown + 4, ShadowDialog.getShownDialogs().size());
        for (Dialog dialog : ShadowDialog.getShownDialogs().subList(shown, shown + 4))
            assertEquals(settings.getString(R.string.dialog_message_restart_confirm), dialogText(dialog));
    }

    @Test
    public void themeWelcomeTabAndLanguageChoicesTakeEffectAtStart() {
        // Written before HomeActivity is built because these values are applied as it starts: the
        // page at index 2, Spanish tab titles and the blue theme.
        prefs.edit().putString("pref_appearance", "1").putString("pref_welcome_tab", "2").putString("default_language", "es").commit();
        HomeActivity home = home();
        assertEquals(2, ((ViewPager) home.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals("Locales", ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(0).getText());
        TypedValue colour = new TypedValue();
        // Resolving colorPrimary from the activity's theme shows which appearance was applied;
        // appearance 1 gives blue_primary.
        home.getTheme().resolveAttribute(R.attr.colorPrimary, colour, true);
        assertEquals(home.getResources().getColor(R.color.blue_primary), colour.data);
        // The settings screen is themed the same way, so the same TypedValue is resolved again
        // against its theme.
        openSettings(home).getTheme().resolveAttribute(R.attr.colorPrimary, colour, true);
        assertEquals(home.getResources().getColor(R.color.blue_primary), colour.data);
    }

    @Test
    public void lockedStartUnlocksOnlyWithThePassword() {
        // With the lock on and no stored password, the lock accepts 0000.
        prefs.edit().putBoolean("pref_password_protect", true).remove("pref_pwd").commit();
        HomeActivity home = home();
        View lock = home.findViewById(R.id.frameHome);
        assertEquals(View.VISIBLE, lock.getVisibility());
        // Without fingerprint hardware set up, the keypad is the way in.
        assertEquals(View.VISIBLE, lock.findViewById(R.id.numberPassword).getVisibility());
        // A wrong code only shows the toast; the lock stays visible.
        press(lock, "1234");
        assertEquals(home.getString(R.string.wrong_password), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, lock.getVisibility());
        press(lock, "0000");
        // Waits until the lock is hidden and its keypad has been removed from the view tree.
        TestHost.idleUntil(() -> lock.getVisibility() == View.GONE && lock.findViewById(R.id.gridLayout) == null);
    }

    /** Turns the lock on, on a device with a sensor, an enrolled finger and a secure keyguard. */
    private ShadowFingerprintManager lockWithFingerprint() {
        // Written before the activity is built, because the lock is decided as it starts.
        prefs.edit().putBoolean("pref_password_protect", true).commit();
        Context app = TestHost.app();
        // Shadow.extract gives the Robolectric shadow of the app's fingerprint service, so the
        // test can set its state and later report a finger.
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(Context.FINGERPRINT_SERVICE));
        sensor.setIsHardwareDetected(true);
        // One enrolled fingerprint is enough for the sensor path to be offered.
        sensor.setDefaultFingerprints(1);
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        // Returned so a test can report a recognised finger to whatever callback the app
        // registered.
        return sensor;
    }

    @Test
    public void fingerprintSetupFailureFallsBackToTheKeypad() {
        // No MemoryKeyStore provider is installed here, so creating the key fails.
        lockWithFingerprint();
        View lock = home().findViewById(R.id.frameHome);
        // the sensor path is offered; with no key store to make its key, the keypad shows instead
        assertEquals(View.GONE, lock.findViewById(R.id.biometricPassword).getVisibility());
        assertEquals(View.VISIBLE, lock.findViewById(R.id.numberPassword).getVisibility());

        // a device without the fingerprint service shows the keypad too
        ActivityController<HomeActivity> bare = Robolectric.buildActivity(HomeActivity.class);
        // Removed from the base context before setup, because the lock is set up while the
        // activity is created.
        Shadow.<ShadowContextImpl>extract(bare.get().getBaseContext()).removeSystemService(Context.FINGERPRINT_SERVICE);
        lock = bare.setup().get().findViewById(R.id.frameHome);
        assertEquals(View.VISIBLE, lock.findViewById(R.id.numberPassword).getVisibility());
    }

    /** The device's key store, in memory: the AES keys the app generates, kept under their alias. */
    public static class MemoryKeyStore extends Provider {
        /**
         * Shared by Generator and Store. The security framework creates its own instances of both
         * classes from their names, so a static map is where a key made by one can be found by the
         * other.
         */
        static final Map<String, Key> KEYS = new HashMap<>();

        MemoryKeyStore() {
            // Registers the key store type and the AES generator by class name. The framework
            // creates them by reflection, so both nested classes are public static with
            // no-argument constructors.
            super("AndroidKeyStore", 1.0, "in-memory key store");
            put("KeyStore.AndroidKeyStore", Store.class.getName());
            put("KeyGenerator.AES", Generator.class.getName());
        }

        public static class Generator extends KeyGeneratorSpi {
            private String alias;
            protected void engineInit(SecureRandom random) { }
            protected void engineInit(int size, SecureRandom random) { }
            /**
             * Only this form of init records anything: the alias from the KeyGenParameterSpec,
             * under which engineGenerateKey then stores the key. A spec of any other type fails
             * the cast.
             */
            protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
                alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
            }
            protected SecretKey engineGenerateKey() {
                // A new 16-byte AES key on each call, replacing any earlier key under the same
                // alias.
                SecretKey key = new SecretKeySpec(new byte[16], "AES");
                KEYS.put(alias, key);
                return key;
            }
        }

        /**
         * Answers lookups from KEYS. The set and delete methods do nothing, and certificate
         * queries report none.
         */
        public static class Store extends KeyStoreSpi {
            public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
            /**
             * Loading does nothing, so the usual load(null) before use succeeds.
             */
            public void engineLoad(InputStream in, char[] password) { }
            public Certificate[] engineGetCertificateChain(String alias) { return null; }
            public Certificate engineGetCertificate(String alias) { return null; }
            public Date engineGetCreationDate(String alias) { return null; }
            public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { }
            public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { }
            public void engineSetCertificateEntry(String alias, Certificate cert) { }
            public void engineDeleteEntry(String alias) { }
            public Enumeration<String> engineAliases() { return null; }
            public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
            public int engineSize() { return KEYS.size(); }
            public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
            public boolean engineIsCertificateEntry(String alias) { return false; }
            public String engineGetCertificateAlias(Certificate cert) { return null; }
            public void engineStore(OutputStream out, char[] password) { }
        }
    }

    @Test
    public void recognisedFingerRemovesTheLock() {
        ShadowFingerprintManager sensor = lockWithFingerprint();
        // Installed for this test only; the finally block removes it, so later tests, such as the
        // keypad fallback, run without a key store.
        Security.addProvider(new MemoryKeyStore());
        try {
            HomeActivity home = home();
            View lock = home.findViewById(R.id.frameHome);
            // With the key made, both the sensor prompt and the keypad are shown.
            assertEquals(View.VISIBLE, lock.findViewById(R.id.biometricPassword).getVisibility());
            assertEquals(View.VISIBLE, lock.findViewById(R.id.numberPassword).getVisibility());
            // Reports a recognised finger to the callback the lock registered, which shows the
            // success toast and removes the lock.
            sensor.authenticationSucceeds();
            assertEquals(home.getString(R.string.login_success), ShadowToast.getTextOfLatestToast());
            TestHost.idleUntil(() -> lock.getVisibility() == View.GONE && lock.findViewById(R.id.gridLayout) == null);
            // the unlocked screen no longer listens to the sensor
            assertThrows(IllegalStateException.class, sensor::authenticationSucceeds);
        } finally {
            Security.removeProvider("AndroidKeyStore");
        }
    }

    @Test
    public void changePasswordAsksCurrentThenNewTwice() {
        SettingsActivity settings = openSettings(home());
        // The change-password row starts PasswordActivity, which is built here from the recorded
        // intent.
        click(settings, "pref_change_password");
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(PasswordActivity.class.getName(), started.getComponent().getClassName());
        PasswordActivity change = Robolectric.buildActivity(PasswordActivity.class, started).setup().get();
        View screen = change.findViewById(R.id.password_container);

        // Twelve digits in one run: the current 0000, then a new 1111 and a confirmation of 2222.
        press(screen, "0000" + "1111" + "2222");
        // The mismatch is reported, and the screen goes back to asking for the current password.
        assertEquals(change.getString(R.string.both_password_not_matched), ShadowToast.getTextOfLatestToast());
        assertEquals(change.getString(R.string.enter_current_password),
                ((TextView) screen.findViewById(R.id.tvPasswordTitle)).getText().toString());
        assertFalse(change.isFinishing());
        // The default argument is 0000, so this holds whether the key is unset or still 0000.
        assertEquals("0000", prefs.getString("pref_pwd", "0000"));

        // Matching entries store the new password and close the screen.
        press(screen, "0000" + "1234" + "1234");
        assertEquals("1234", prefs.getString("pref_pwd", null));
        assertTrue(change.isFinishing());
    }

    /** Lets the drawer's slide run its frames, as the screen would draw them. */
    private static void frames(HomeActivity home) {
        // Draws into an off-screen 480 by 800 bitmap.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        // Thirty steps of 20 ms move the looper clock on 600 ms in all. The whole window is drawn
        // after each step so the drawer's slide advances frame by frame.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            home.getWindow().getDecorView().draw(canvas);
        }
    }

    @Test
    public void aboutOpensFromTheToolbar() {
        HomeActivity home = home();
        // About is reached through a recorded intent, like settings.
        shadowOf(home).clickMenuItem(R.id.about);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), started.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, started).setup().get();
        // Reuses SearchBarTest.texts to find the about text anywhere in the window.
        assertTrue(SearchBarTest.texts(about.getWindow().getDecorView()).contains(about.getString(R.string.about_text)));
    }

    @Test
    public void toolbarTogglesDrawerSharesRatesAndExitsOnYes() {
        HomeActivity home = home();
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout_local);
        // The category item toggles the drawer on the end side, and frames lets each slide finish
        // before its state is read.
        shadowOf(home).clickMenuItem(R.id.action_category);
        frames(home);
        assertTrue(drawer.isDrawerOpen(Gravity.END));
        shadowOf(home).clickMenuItem(R.id.action_category);
        frames(home);
        assertFalse(drawer.isDrawerOpen(Gravity.END));

        shadowOf(home).clickMenuItem(R.id.share);
        // Share goes through a chooser that wraps an ACTION_SEND intent. Its text carries a
        // details link with the app's package id.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.alvetix.dukiplayer"));

        shadowOf(home).clickMenuItem(R.id.rate_us);
        // Rate opens a market: link for the app's package id directly, with no chooser.
        Intent rate = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.alvetix.dukiplayer", rate.getDataString());

        // Exit only asks at first; the activity finishes after Yes.
        shadowOf(home).clickMenuItem(R.id.exit);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.dialog_message_exit_confirm), dialogText(ask));
        assertFalse(home.isFinishing());
        ask.findViewById(R.id.btn_yes).performClick();
        assertTrue(home.isFinishing());
    }
}
