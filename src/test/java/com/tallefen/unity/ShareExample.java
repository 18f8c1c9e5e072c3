/*
 * Calls NativeShare once with values read from system properties and prints the intent that was
 * started. If the started intent is a chooser, it unwraps the share from it first, and when a
 * stream URI is present it reads that URI through the content resolver to report its size.
 */
package com.tallefen.unity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Stand-in for the Unity game that calls the plug-in: Unity is not rebuilt, so this plays its part under
 * Robolectric. It calls NativeShare with an activity and the values given as system properties (subject, text,
 * chooser, file, mime; each may be left out) and prints what the chooser received.
 * Run: mvn -q test -Dtest=ShareExample -Dtext="Hello" [-Dsubject=..] [-Dchooser=..] [-Dfile=path [-Dmime=type]]
 */
@RunWith(RobolectricTestRunner.class)
public class ShareExample
{
    @Test
    public void share() throws Exception
    {
        // A plain Activity is enough, since only the started intent is inspected.
        Activity unityActivity = Robolectric.buildActivity(Activity.class).setup().get();
        String subject = System.getProperty("subject");
        String text = System.getProperty("text");
        String chooserText = System.getProperty("chooser");
        String file = System.getProperty("file");
        String mime = System.getProperty("mime");

        // With no file this is a text share; with a file, an absent mime picks shareImage and a
        // given mime picks shareContent with that type.
        if (file == null)
            NativeShare.shareText(subject, text, chooserText, unityActivity);
        else if (mime == null)
            NativeShare.shareImage(subject, text, chooserText, file, unityActivity);
        else
            NativeShare.shareContent(subject, text, chooserText, mime, file, unityActivity);

        Intent started = shadowOf(unityActivity).getNextStartedActivity();
        Intent share = started;
        // On SDK 19 and lower no chooser is used, so the started intent may already be the share.
        if (Intent.ACTION_CHOOSER.equals(started.getAction()))
        {
            System.out.println("chooser title: " + started.getStringExtra(Intent.EXTRA_TITLE));
            share = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        }
        System.out.println("action: " + share.getAction());
        System.out.println("type: " + share.getType());
        System.out.println("subject: " + share.getStringExtra(Intent.EXTRA_SUBJECT));
        System.out.println("text: " + share.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // Text shares and the fallback for a missing file carry no stream.
        if (stream == null)
        {
            System.out.println("stream: none");
            return;
        }
        // Reading through the resolver checks that the provider serves the copied file; only its
        // byte count is printed.
        try (InputStream in = unityActivity.getContentResolver().openInputStream(stream))
        {
            System.out.println("stream: " + stream + " (" + in.readAllBytes().length + " bytes)");
        }
    }
}
