/*
 * Bitmap helpers that round corners, convert dips to pixels, center-crop to a target size and save
 * a bitmap as a JPEG in a fixed temp file. They also turn camera and editor result intents into an
 * image URI. The static m_captureType records which capture route worked last and is persisted in
 * the "CAMERA" preferences. It stays null until loadCaptureType runs or getCameraResult assigns
 * it. getCameraResult may downgrade it and store the new value, so the next capture starts from a
 * route that worked.
 */
package com.dalrovex.image;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.dalrovex.android.LogWrapper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class BitmapUtils
{
    /**
     * Stored by ordinal, and loadCaptureType maps 0, 1 and anything else back in this order, so
     * reordering the constants changes the meaning of saved values.
     */
    protected enum CaptureType
    {
        extraOutputFileUri,

        extraOutputMediaUri,

        extraOutputSkip
    }

    protected static CaptureType    m_captureType;


    /**
     * Returns a new ARGB_8888 bitmap the size of input whose corners outside a rounded rectangle
     * are transparent. A null input returns null.
     */
    public static Bitmap getRoundedCornerBitmap(Context context, Bitmap input, int radiusDips)
    {
        if ( input == null )
            return null;

        Bitmap result = Bitmap.createBitmap(input.getWidth(), input.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, input.getWidth(), input.getHeight());
        final RectF rectF = new RectF(rect);
        // radiusDips is converted to pixels; for example, 8 at density 2.0 gives a 16 px
        // radius.
        final float roundPx = convertDipsToPixels(context, radiusDips);

        paint.setAntiAlias(true);
        // Clearing to fully transparent first keeps the cut-off corners transparent in the output.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN keeps input pixels only where the rounded rectangle was drawn, so the gray color
        // serves only as a mask and never shows.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(input, rect, rect, paint);

        return result;
    }


    /**
     * Rounds to the nearest pixel; for example, 3 dips at density 1.5 gives 4.5 + 0.5 = 5.0, so 5.
     */
    public static int convertDipsToPixels(Context context, int DIPs)
    {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (DIPs * scale + 0.5f);
    }



    public static boolean hasImageCaptureBug()
    {
        ArrayList<String> devices = new ArrayList<String>();
        devices.add("android-devphone1/dream_devphone/dream");
        devices.add("generic/sdk/generic");
        devices.add("vodafone/vfpioneer/sapphire");
        devices.add("tmobile/kila/dream");
        devices.add("verizon/voles/sholes");
        devices.add("google_ion/google_ion/sapphire");

        return true;
    }


    /**
     * Every call returns the same file under the image cache's temp path, so each save overwrites
     * the last one.
     */
    public static Uri getTmpFileUri()
    {
        return Uri.fromFile(new File(ImageCache.getTempPath() + File.separator + "temp_bubbalon_picture.jpg"));
    }


    /**
     * Writes bitmap at JPEG quality 100 to the temp file through the content resolver and returns
     * its URI. A null bitmap or any exception while writing returns null.
     */
    public static Uri saveBitmap(Bitmap bitmap, Context ctx)
    {
        if(bitmap == null)
            return null;

        Uri mCapturedImageURI = getTmpFileUri();

        OutputStream outputStream = null;
        try
        {
            outputStream = ctx.getContentResolver().openOutputStream(mCapturedImageURI);
            if(outputStream != null)
            {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            }
        }
        catch (IOException ex)
        {
            return null;
        }
        catch (Exception e)
        {
            return null;
        }
        finally
        {
            try
            {
                if (outputStream != null)
                    outputStream.close();
            }
            catch (IOException e)
            {
                LogWrapper.e("===", "try-catch", e);
            }
        }

        return mCapturedImageURI;
    }


    /**
     * Center-crops and scales bitmap to fill view_width by view_height, cutting the surplus off
     * the relatively longer side. For example, 1000x500 into 100x100 gives ratios 10 and 5, takes
     * the else branch with diff = 500, and draws the centered source rectangle (250,0,750,500)
     * scaled down to 100x100.
     */
    public static Bitmap   cropBitmap(Bitmap bitmap, int view_width, int view_height)
    {
        Bitmap result = Bitmap.createBitmap(view_width, view_height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);


        Rect srcR = new Rect(0,0,bitmap.getWidth(),bitmap.getHeight());
        Rect destR = new Rect(0,0,view_width,view_height);

        double widthRatio  = (bitmap.getWidth()*1.0)/view_width;
        double heightRatio = (bitmap.getHeight()*1.0)/view_height;
        // The source is relatively taller, so its full width is kept along with a centered band of
        // height view_height*widthRatio.
        if (widthRatio < heightRatio)
        {
            int diff = (int)(view_height * widthRatio) ;
            srcR = new Rect(0, (bitmap.getHeight()-diff)/2, bitmap.getWidth(), (bitmap.getHeight()-diff)/2 + diff);
        }
        else
        {
            int diff = (int)(view_width * heightRatio) ;
            srcR = new Rect((bitmap.getWidth()-diff)/2, 0, (bitmap.getWidth()-diff)/2 + diff, (bitmap.getHeight()));
        }

        Paint paint = new Paint();
        // Filtering and dithering smooth the scaled result.
        paint.setFilterBitmap(true);
        paint.setDither(true);
        canvas.drawBitmap(bitmap, srcR, destR, paint);

        return result;
    }


    /**
     * Maps the stored int back to a capture type: 0, also the default when nothing is stored,
     * gives extraOutputFileUri, 1 gives extraOutputMediaUri, and any other value gives
     * extraOutputSkip.
     */
    protected static void loadCaptureType(Context ctx)
    {
        SharedPreferences prefs = ctx.getSharedPreferences(
                "CAMERA", Context.MODE_PRIVATE);
        int valType = prefs.getInt("captureType", 0);

        if (valType == 0)
            m_captureType = CaptureType.extraOutputFileUri;
        else if (valType == 1)
            m_captureType = CaptureType.extraOutputMediaUri;
        else
            m_captureType = CaptureType.extraOutputSkip;
    }

    /**
     * Needs m_captureType to be set, because ordinal() on null throws NullPointerException.
     */
    protected static void storeCaptureType(Context ctx)
    {
        SharedPreferences prefs = ctx.getSharedPreferences(
                "CAMERA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("captureType", m_captureType.ordinal());
        editor.commit();
    }


    /**
     * Reads the "stdcamera" flag from the default preferences, treating a missing value or missing
     * preferences as true.
     */
    protected static boolean isStandardCamera(Context ctx)
    {
        boolean useStdCamera = true;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        if (sharedPref != null)
            useStdCamera = sharedPref.getBoolean("stdcamera", true);

        if (useStdCamera)
            return true;
        else
            return false;
    }






    /**
     * Tries sources in order: the intent's data URI, then the temp file for the file-URI route,
     * then inline bitmap extras saved to the temp file, then the action string parsed as a URI.
     * Falling back demotes m_captureType, file-URI to media-URI when the file is missing and
     * media-URI to skip when inline data arrives, and stores it. Returns null when no source
     * yields a URI.
     */
    public static Uri getCameraResult(Activity activity, Intent data, boolean isStandardCamera)
    {
        Uri imagePath = null;

        if (data != null)
        {
            Uri uri = data.getData();
            if (uri != null)
                imagePath = uri;
        }

        boolean skipCaptureTypeSaving = false;
        if (imagePath == null && isStandardCamera)
        {
            if (m_captureType == CaptureType.extraOutputFileUri)
            {
                imagePath = getTmpFileUri();
                try {
                    File f = new File(getTmpFileUri().getPath());
                    if (!f.exists())
                    {
                        // the camera ignored the output file: fall back to the media URI capture type
                        imagePath = null;
                        m_captureType = CaptureType.extraOutputMediaUri;
                        // Stops the inline-data branch below from demoting the type a second time
                        // for the same result, which would jump from file-URI straight to skip.
                        skipCaptureTypeSaving = true;
                        storeCaptureType(activity);
                    }
                }
                catch (Exception e)
                {
                    LogWrapper.e("===", "try-catch", e);
                }
            }
        }


        if (imagePath == null)
        {
            // data may still be null at this point, so extras are read only when it is not.
            final Bundle extras = data == null? null : data.getExtras();

            if (extras != null)
            {
                final String action = data.getAction();

                if ("inline-data".equals(action))
                {
                    if (!skipCaptureTypeSaving)
                    {
                        if (isStandardCamera)
                        {
                            if (m_captureType == CaptureType.extraOutputMediaUri)
                            {
                                m_captureType = CaptureType.extraOutputSkip;
                                storeCaptureType(activity);
                            }
                        }
                    }

                    // The inline bitmap is saved to the temp file so the caller always gets a URI
                    // rather than a bitmap.
                    imagePath = saveBitmap((Bitmap) data.getExtras().getParcelable("data"), activity);
                }
                else if (action != null)
                    imagePath = Uri.parse(data.getAction());
            }

        }

        return imagePath;
    }



    /**
     * Uses the intent's data URI first. Otherwise an "inline-data" action saves the bitmap extra
     * to the temp file, and any other action string is parsed as a URI. A null intent or missing
     * action returns null.
     */
    public static Uri getEditResult(Activity activity, Intent data)
    {
        Uri imagePath = null;

        if (data != null)
        {
            Uri uri = data.getData();
            if (uri != null)
                imagePath = uri;
        }

        if (imagePath == null && data != null && data.getAction() != null)
        {
            final String action = data.getAction();
            if (!action.equals("inline-data"))
            {
                imagePath = Uri.parse(data.getAction());
            }
            else
            {
                imagePath = saveBitmap((Bitmap)data.getExtras().getParcelable("data"), activity);
            }
        }

        return imagePath;
    }

}
