package com.tallefen.unity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

// Helper class to share data with other apps
// Supports text and images
public class NativeShare
{
    private static final String TAG = "native-sharing";
    /**
     * Lives under the cache directory; a copy overwrites an earlier one with the same file name.
     */
    private static final String shareFolder = "native-sharing-data";

    // Text sharing
    @SuppressWarnings("unused")
    public static void shareText(final String subject, final String text, final String chooserText, final Context context)
    {
        shareContent( subject, text, chooserText, "text/plain", null, context );
    }

    // Image sharing
    @SuppressWarnings("unused")
    public static void shareImage(final String subject, final String text, final String chooserText, final String pathToImage, final Context context)
    {
        shareContent( subject, text, chooserText, "image/*", pathToImage, context );
    }

    // Generic content sharing
    public static void shareContent(final String subject, final String text, String chooserText, final String mime, final String pathToFile, final Context context)
    {
        // Get a reference to the activity that called into this method
        Activity unityActivity = (Activity) context;

        // Create an intent to share content
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        boolean fileShared = false;

        // Attach a subject if it was supplied
        if (subject != null)
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

        // Attach the text if it was supplied
        if (text != null)
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);

        // If the path to the file was supplied then attach it
        if (pathToFile != null)
        {

            // Grab the package name so we can share the file
            String packageName = context.getPackageName();

            // Any failure here is logged and swallowed, so the share still opens with just the
            // subject and text.
            try
            {
                // Get our app's private directory
                File localSharePath = new File( context.getCacheDir(), shareFolder );

                // Strip down the file name and get its directory
                String fileName = new File( pathToFile ).getName();
                String pathName = new File( pathToFile ).getParent();

                // Copy the file to our private folder
                copyFile( pathName, fileName, localSharePath.toString() );

                // Now get the new path to the file
                File sharedFilePath = new File(localSharePath, fileName);
                Log.d(TAG, "shared file: " + sharedFilePath.toString());

                // Construct a URI from that path
                Uri fileLocation = FileProvider.getUriForFile(context, packageName + ".fileprovider", sharedFilePath);

                // Attach the file location
                shareIntent.putExtra(Intent.EXTRA_STREAM, fileLocation);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The type must be set before the query below, so that only activities accepting
                // this mime type are found.
                shareIntent.setType(mime);

                // Grant read URI permission to the packages that can receive this share
                List<ResolveInfo> receivers = context.getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo receiver : receivers)
                {
                    // Grants read access to every package that can handle the intent, in addition
                    // to the flag set on the intent itself.
                    context.grantUriPermission(receiver.activityInfo.packageName, fileLocation, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                // Set only after the copy, the URI and the grants all succeed; otherwise the share
                // falls back to plain text.
                fileShared = true;

            } catch (Exception e)
            {
                e.printStackTrace();
                Log.e( TAG, "exception: " + e.getMessage() );
            }
        }

        // If the chooser text was not specified then use an empty title
        if (chooserText == null)
        {
            // createChooser takes this as the chooser title.
            chooserText = "";
        }

        // If a file was shared then use the given mime type
        if (fileShared)
        {
            // Set again because the type must be decided after the try block, which may have
            // failed.
            shareIntent.setType(mime);
        }
        else
        {
            // No file shared
            shareIntent.setType("text/plain");
        }

        // Open the sharing activity using the appropriate call
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
        {
            // On API 19 and lower no chooser is shown and chooserText is not used.
            unityActivity.startActivity(shareIntent);
        }
        else
        {
            unityActivity.startActivity(Intent.createChooser(shareIntent, chooserText));
        }

    }

    // Internal method to copy a file to the private folder - do not call this yourself!
    private static void copyFile(String inputPath, String inputFile, String outputPath) throws IOException {

        // Left null so the finally block only closes streams that were actually opened.
        InputStream in = null;
        OutputStream out = null;

        // Create output directory if it doesn't exist
        File dir = new File (outputPath);
        if (!dir.exists())
        {
            // If this fails, opening the output stream below throws and the share falls back to
            // text.
            dir.mkdirs();
        }

        try {

            // Read in original file
            in = new FileInputStream(new File(inputPath, inputFile));

            // Set up output file
            out = new FileOutputStream(new File(outputPath, inputFile));

            // Copy to output
            byte[] buffer = new byte[1024];
            int read;
            // read returns -1 at end of stream.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }

        } finally {

            // Close up the files
            if ( in != null )
                in.close();

            if ( out != null ) {
                out.flush();
                out.close();
            }

        }

    }

}
