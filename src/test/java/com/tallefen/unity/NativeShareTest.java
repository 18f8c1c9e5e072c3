/*
 * Checks NativeShare under Robolectric by calling its static share methods with a GameActivity and
 * inspecting the intent that activity started next. startedShare pops that intent, checks it is a
 * chooser with the expected title, and returns the wrapped share. fileWith and read let a test
 * write bytes into the app's files directory and read them back through the content resolver,
 * proving the FileProvider URI serves the copy. The @Before hook runs after the activity field is
 * built and before each test body, so every test starts with fresh FileProvider roots.
 */
package com.tallefen.unity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NativeShareTest
{
    /** The game's activity; it records the URI grants that Robolectric's activity manager drops. */
    public static class GameActivity extends Activity
    {
        /**
         * Each entry is "package uri flags", so a test can compare the whole list to one expected
         * string.
         */
        final List<String> grants = new ArrayList<>();

        @Override
        public void grantUriPermission(String toPackage, Uri uri, int modeFlags)
        {
            // Super is not called; the grant is only recorded.
            grants.add(toPackage + " " + uri + " " + modeFlags);
        }
    }

    /**
     * JUnit builds one instance per test method, so each test gets its own activity, driven
     * through its lifecycle by setup().
     */
    private final GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();

    /** FileProvider keeps its roots per authority for the process; each test has a new cache dir. */
    @Before
    public void forgetFileProviderRoots()
    {
        // Without this, FileProvider would resolve this test's cached copy against roots cached
        // from an earlier test's directories.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /** The share that NativeShare started inside a chooser with the given title. */
    private Intent startedShare(String chooserTitle)
    {
        // Takes the oldest started intent not yet consumed; if nothing was started this is null
        // and the next line fails the test.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(chooserTitle, chooser.getStringExtra(Intent.EXTRA_TITLE));
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    private File fileWith(String name, byte[] bytes) throws Exception
    {
        File file = new File(activity.getFilesDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private byte[] read(Uri uri) throws Exception
    {
        // Opening through the resolver goes via the FileProvider, so this reads whatever file the
        // URI maps to.
        try (InputStream in = activity.getContentResolver().openInputStream(uri))
        {
            return in.readAllBytes();
        }
    }

    @Test
    public void sharesTextThroughTheChooser()
    {
        // Arguments are subject, text, chooser title, then the activity.
        NativeShare.shareText("Score", "I cleared level 3", "Share with", activity);

        Intent share = startedShare("Share with");
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Score", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I cleared level 3", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sharesAnImageAsACopyInTheFileProvider() throws Exception
    {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        NativeShare.shareImage("Score", "Look", null, fileWith("shot.png", png).getPath(), activity);

        // The copy keeps the source file's name under native-sharing-data in the cache directory.
        File copy = new File(activity.getCacheDir(), "native-sharing-data/shot.png");
        assertArrayEquals(png, Files.readAllBytes(copy.toPath()));
        Intent share = startedShare("");
        assertEquals("image/*", share.getType());
        assertEquals("Score", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Look", share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The URI path carries the native-sharing-data root and the file name under the provider's
        // authority.
        assertEquals("content://com.tallefen.trafficjam.fileprovider/native-sharing-data/shot.png", stream.toString());
        assertArrayEquals(png, read(stream));
    }

    @Test
    public void sharesAFileWithTheCallersType() throws Exception
    {
        byte[] pdf = "%PDF-1.4 results".getBytes("US-ASCII");
        NativeShare.shareContent(null, "Results", "Send", "application/pdf", fileWith("results.pdf", pdf).getPath(), activity);

        Intent share = startedShare("Send");
        assertEquals("application/pdf", share.getType());
        assertArrayEquals(pdf, read(share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)));
    }

    @Test
    public void aMissingFileFallsBackToText()
    {
        // The path does not exist, so no copy can be made.
        NativeShare.shareImage("Score", "Look", "Share", "/no/such/shot.png", activity);

        Intent share = startedShare("Share");
        assertEquals("text/plain", share.getType());
        assertEquals("Score", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Look", share.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(share.hasExtra(Intent.EXTRA_STREAM));
        // A text-only share grants nothing.
        assertTrue(activity.grants.isEmpty());
    }

    @Test
    public void grantsReadAccessToEachActivityThatCanReceiveTheFile() throws Exception
    {
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(mail, filter);

        NativeShare.shareImage(null, null, null, fileWith("shot.png", new byte[] {1}).getPath(), activity);

        Uri stream = startedShare("").getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // Exactly one grant, for the registered package, with only the read flag.
        assertEquals(List.of("com.example.mail " + stream + " " + Intent.FLAG_GRANT_READ_URI_PERMISSION), activity.grants);
    }

    @Test
    public void sdk19AndLowerStartTheShareWithoutAChooser()
    {
        int sdk = Build.VERSION.SDK_INT;
        // KITKAT is API level 19, the highest level that is expected to skip the chooser.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT);
        try
        {
            NativeShare.shareText("Score", null, "Share with", activity);
        }
        finally
        {
            // Restored in finally so later tests in the same JVM see the real level even if the
            // call throws.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }

        // At this level the started intent is the share itself, not a chooser wrapping it.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertNull(share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
