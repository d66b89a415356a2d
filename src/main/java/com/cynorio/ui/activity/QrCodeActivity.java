/*
 * Shows a series of QR codes one at a time, each with its title, from a JSON list passed in the
 * launch intent. QrCodeActivityRunner serialises the list with Gson and starts the activity from
 * the application context. The activity parses the list back. Each tap on the next button advances
 * an index and renders the next code on a background task. Moving past the last code closes the
 * activity.
 */
package com.cynorio.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.socket.data.QrCodeData;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.lang.reflect.Type;
import java.util.List;

public class QrCodeActivity extends BaseDialogActivity {
    TextView qrCodeTextView;
    ImageView qrCodeImageView;
    Button nextQrCodeButton;
    List<QrCodeData> data;
    public static final String QR_CODE_EXTRA = "qr_code_extra";

    /**
     * Index of the code on screen; it is -1 before anything is shown, so the first showQrCode call
     * displays index 0.
     */
    int selected_idx = -1;

    private View.OnClickListener nextQrCodeButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showQrCode();
        }
    };

    public void showQrCode() {
        // When the index reaches the list size the activity closes, and an empty list closes it at
        // once. With 3 codes, the start shows 0, two taps show 1 and 2, and the next tap gives
        // next_idx 3, which equals the size and calls finish.
        int next_idx = selected_idx+1;
        if(next_idx == data.size()) {
            finish();
        } else {
            QrCodeData next_data = data.get(next_idx);
            qrCodeTextView.setText(next_data.title);
            (new generateQrCode(qrCodeImageView)).execute(next_data.content);
            selected_idx = next_idx;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code);

        // Получаем список QR-кодов, которые нужно показать
        String qrCodesJson = getIntent().getStringExtra(QR_CODE_EXTRA);
        Gson gson = new Gson();
        Type type = new TypeToken<List<QrCodeData>>(){}.getType();
        // The TypeToken keeps the QrCodeData element type, which plain class-based parsing of a
        // generic List would lose.
        data = gson.fromJson(qrCodesJson, type);

        qrCodeTextView = (TextView) findViewById(R.id.qrCodeTextView);
        qrCodeImageView = (ImageView) findViewById(R.id.qrCodeImageView);

        nextQrCodeButton  = (Button) findViewById(R.id.nextQrCodeButton);
        nextQrCodeButton.setOnClickListener(nextQrCodeButtonClickListener);

        showQrCode();
    }

    /**
     * Registers on the event bus in its constructor and unregisters only when an
     * InboundMessageActivity.FinishEvent arrives.
     */
    public static class QrCodeActivityRunner implements Runnable {
        private App app;
        private List<QrCodeData> data;

        public QrCodeActivityRunner(App app, List<QrCodeData> data) {
            this.app = app;
            this.data = data;

            this.app.getEventBus().register(this);
        }

        @Override
        public void run() {
            startActivity();
        }

        /**
         * Запуск активити для показа QR-кодов
         */
        public void startActivity() {
            Gson gson = new Gson();
            String qrCodesJson = gson.toJson(data);

            Intent intent = new Intent(app, QrCodeActivity.class);
            // The list travels to the activity as a single JSON string extra.
            intent.putExtra(QR_CODE_EXTRA, qrCodesJson);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            app.startActivity(intent);
        }

        /**
         * Обработчик события закрытия активити
         * @param event FinishEvent
         */
        public void onEvent(InboundMessageActivity.FinishEvent event) {
            stop();
        }

        /**
         * Останавливаем работу Runner-а
         */
        private void stop() {
            app.getEventBus().unregister(this);
        }
    }

    /**
     * Encodes one string into a 500 by 500 QR bitmap in doInBackground and hands it to the
     * ImageView in onPostExecute on the UI thread.
     */
    private class generateQrCode extends AsyncTask<String,Void,Bitmap> {
        ImageView bmImage;
        public static final int WIDTH = 500;

        public generateQrCode(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String Value = urls[0];
            Writer writer = new QRCodeWriter();
            Bitmap bitmap = null;
            try {
                BitMatrix bitMatrix = writer.encode(Value, BarcodeFormat.QR_CODE, WIDTH, WIDTH);

                bitmap = Bitmap.createBitmap(WIDTH, WIDTH, Bitmap.Config.ARGB_8888);
                // Copies each matrix cell to one pixel, black for set modules and white for the
                // rest, which is 250000 setPixel calls.
                for (int i = 0; i < WIDTH; i++)
                    for (int j = 0; j < WIDTH; j++)
                        bitmap.setPixel(i, j, bitMatrix.get(i, j) ? Color.BLACK : Color.WHITE);

            } catch (WriterException e) {
                // When encoding fails, the stack trace is printed and null is returned, so
                // onPostExecute clears the image view.
                e.printStackTrace();
            }

            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }
    }
}
