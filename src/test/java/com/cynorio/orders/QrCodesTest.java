/*
 * Sends two QR codes to a logged-in driver through the stub console. It checks that the app's QR
 * screen shows each title with a picture that decodes, through the ZXing reader, to the content
 * sent, and that the screen finishes after the last one.
 */
package com.cynorio.orders;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.cynorio.Drive;
import com.cynorio.R;
import com.cynorio.ui.activity.QrCodeActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The dispatcher sends QR codes; the app shows them one after the other. */
@RunWith(RobolectricTestRunner.class)
public class QrCodesTest {

    @After
    public void tearDown() {
        Orders.disconnect();
    }

    @Test
    public void theQrCodesAreShownOneAfterTheOtherWithWhatTheyEncode() throws Exception {
        Orders.loggedIn();
        // The command goes straight to the console, so its JSON is written with double quotes
        // instead of passing through say().
        Drive.dispatch.command("qr @102 [{\"title\":\"Pay for the ride\",\"content\":\"https://pay.example/ride/1001\"},"
                + "{\"title\":\"Leave a tip\",\"content\":\"tip-1001\"}]");
        Orders.awaitStarted(QrCodeActivity.class);
        ImageView image = (ImageView) Drive.top.findViewById(R.id.qrCodeImageView);
        // The picture is drawn later than the screen opens, so the app runs until the view holds a
        // bitmap.
        Drive.until(() -> image.getDrawable() instanceof BitmapDrawable);
        assertTrue(Drive.screen(), Drive.screen().contains("Pay for the ride"));
        assertEquals("https://pay.example/ride/1001", decode(image));

        Drive.top.findViewById(R.id.nextQrCodeButton).performClick();
        // The view found before the tap is read again, so the next code must be drawn into that
        // same ImageView. The wait covers both the title and the picture, since the two may change
        // at different times.
        Drive.until(() -> Drive.screen().contains("Leave a tip") && "tip-1001".equals(decode(image)));
        Drive.top.findViewById(R.id.nextQrCodeButton).performClick();
        // Tapping next on the last code closes the screen.
        assertTrue(Drive.top.isFinishing());
    }

    /**
     * Reads the shown bitmap's ARGB pixels row by row, wraps them as a luminance source, binarizes
     * that and decodes a QR code from the result, returning its text.
     */
    private static String decode(ImageView image) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }
}
