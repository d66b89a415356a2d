/*
 * Shows a stored question with its stored answers as a tappable list, sends the chosen answer over
 * the app client, and pairs the dialog with a notification and sound raised by
 * QuestionActivityRunner. The runner subscribes to the event bus, then run opens the dialog by
 * question id, starts the sound and posts a notification keyed by that id. The dialog loads the
 * question from the database and fills the answer list asynchronously through a loader that
 * queries answers by question id. finish posts FinishEvent, which the runner matches by id to
 * cancel its notification and sound and unsubscribe, while MainService.StopEvent stops it with no
 * check.
 */
package com.cynorio.ui.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.ModelLoader;
import com.activeandroid.query.Select;
import com.activeandroid.widget.ModelAdapter;
import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.db.Answer;
import com.cynorio.db.Question;
import com.cynorio.notification.SoundManager;
import com.cynorio.service.MainService;
import com.cynorio.socket.packet.AnswerPacket;

import java.util.List;

public class InboundQuestionActivity extends BaseDialogActivity implements LoaderManager.LoaderCallbacks<List<Answer>>,
        AdapterView.OnItemClickListener {

    /**
     * Intent extra key for the question's database id.
     */
    public static final String ID_EXTRA = "id_extra";

    private Question question;
    private TextView questionTextView;
    private ListView answersListView;
    private ModelAdapter<Answer> answerModelAdapter;

    private long questionId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_inbound_question);

        // A missing extra reads as 0, and a missing row leaves question null, which closes the
        // dialog at once.
        questionId = getIntent().getLongExtra(ID_EXTRA, 0);
        question = Question.load(Question.class, questionId);

        if (question == null) {
            // finish still posts FinishEvent with the requested id, so the runner for that
            // question stops even though nothing was shown.
            finish();
        } else {

            answerModelAdapter = new ModelAdapter<>(this, android.R.layout.simple_list_item_1);

            answersListView = (ListView) findViewById(R.id.question_listView_answers);
            answersListView.setAdapter(answerModelAdapter);
            answersListView.setOnItemClickListener(this);

            questionTextView = (TextView) findViewById(R.id.question_textView_text);
            questionTextView.setText(question.text);

            // Started only when the question exists, because onCreateLoader reads
            // question.getId().
            getSupportLoaderManager().initLoader(0, null, this);
        }

    }

    @Override
    public void finish() {
        super.finish();
        app.getEventBus().post(new FinishEvent(questionId));
    }

    @Override
    public Loader<List<Answer>> onCreateLoader(int i, Bundle bundle) {
        // Selects the answers whose Question column holds this question's id.
        return new ModelLoader<>(this, new Select().from(Answer.class).where("Question = ?", question.getId()));
    }

    @Override
    public void onLoadFinished(Loader<List<Answer>> listLoader, List<Answer> answers) {
        // Each load result replaces the list contents as a whole.
        answerModelAdapter.setData(answers);
        answerModelAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<List<Answer>> listLoader) {

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // An answer is sent only when the adapter returns one for the tapped position, and the
        // dialog closes either way.
        final Answer answer = answerModelAdapter.getItem(position);
        if (answer != null) {
            app.getClient().send(new AnswerPacket(question, answer));
        }
        finish();
    }


    public static class QuestionActivityRunner implements Runnable {

        /**
         * notify and cancel both use this tag together with the question id, so the pair must stay
         * the same in both calls.
         */
        private static final String TAG = InboundMessageActivity.MessageActivityRunner.class.getSimpleName();

        private App app;
        private Question question;

        private final NotificationManager notificationManager;
        private final SoundManager soundManager;

        public QuestionActivityRunner(App app, Question question) {
            this.app = app;
            this.question = question;
            this.notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            this.soundManager = app.getSoundManager();

            app.getEventBus().register(this);
        }

        @Override
        public void run() {
            startActivity();
            soundManager.playNotificationSound(60);
            showNotification(question);
        }

        public void startActivity() {
            Intent intent = new Intent(app, InboundQuestionActivity.class);
            // Only the id travels in the intent; the dialog reloads the question from the
            // database.
            intent.putExtra(InboundQuestionActivity.ID_EXTRA, question.getId());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            app.startActivity(intent);
        }

        private void showNotification(Question question) {

            String ticker;

            ticker = question.text;

            Intent on = new Intent(app, InboundQuestionActivity.class);
            on.putExtra(InboundQuestionActivity.ID_EXTRA, question.getId());
            on.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The request code and the notification id are the row id cut to int, e.g. id 42 gives
            // 42, so each question gets its own pending intent and notification slot.
            PendingIntent pendingOpenIntent = PendingIntent.getActivity(app, question.getId().intValue(), on, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification notification = new NotificationCompat.Builder(app).setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(app.getString(R.string.inbound_question))
                    .setTicker(ticker)
                    .setContentText(ticker)
                    .setSubText(app.getPreferences().getCompany().name)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingOpenIntent)
                    .build();

            notificationManager.notify(TAG, question.getId().intValue(), notification);

        }

        public void onEvent(FinishEvent event) {
            // getId returns a Long, which is unboxed here for the comparison with the event's
            // long.
            if (event.getQuestionId() == question.getId()) {
                stop();
            }
        }

        /**
         * Undoes run: the bus subscription, the notification and the sound.
         */
        private void stop() {
            app.getEventBus().unregister(this);
            notificationManager.cancel(TAG, question.getId().intValue());
            soundManager.stop();
        }

        public void onEvent(MainService.StopEvent event) {
            stop();
        }

    }

    /**
     * Bus message carrying the closed dialog's question id.
     */
    public static class FinishEvent {
        private long questionId;

        public FinishEvent(long questionId) {
            this.questionId = questionId;
        }

        public long getQuestionId() {
            return questionId;
        }
    }
}
