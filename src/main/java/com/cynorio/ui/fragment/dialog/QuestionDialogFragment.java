/*
 * Presents one stored question as a dialog whose rows are that question's answers, and sends the
 * answer the user taps over the app's client. The question id travels in the fragment arguments.
 * onCreate loads the question and makes an empty adapter. onCreateDialog binds that adapter to the
 * dialog. onActivityCreated then starts a loader whose results go into the same adapter, so the
 * list fills in after the dialog is already on screen.
 */
package com.cynorio.ui.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;

import com.activeandroid.ModelLoader;
import com.activeandroid.query.Select;
import com.activeandroid.widget.ModelAdapter;
import com.cynorio.db.Answer;
import com.cynorio.db.Question;
import com.cynorio.service.MainService;
import com.cynorio.socket.packet.AnswerPacket;
import com.cynorio.ui.activity.BaseActivity;
import com.cynorio.utils.Utils;

import java.util.List;

public class QuestionDialogFragment extends BaseDialogFragment implements LoaderManager.LoaderCallbacks<List<Answer>> {

    /**
     * Argument key under which newInstance stores the question id and onCreate reads it back.
     */
    private final static String ID_ARG = "id_arg";

    private ModelAdapter<Answer> mAnswerModelAdapter;
    private MainService mMainService;
    private Question mQuestion;

    public static DialogFragment show(BaseActivity activity, long id) {
        QuestionDialogFragment frag = newInstance(id);
        Utils.showDialog(frag, activity.getSupportFragmentManager());
        return frag;
    }

    public static QuestionDialogFragment newInstance(long id) {
        final QuestionDialogFragment frag = new QuestionDialogFragment();
        final Bundle args = new Bundle();
        args.putLong(ID_ARG, id);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Loaded here, before any view work, because onCreateDialog reads the title and
        // onCreateLoader reads the row id from mQuestion. The fragment must come from newInstance
        // so the arguments exist.
        mQuestion = Question.load(Question.class, args.getLong(ID_ARG));
        mAnswerModelAdapter = new ModelAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogInterface.OnClickListener itemClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // which is the tapped row position in the adapter.
                Answer answer = mAnswerModelAdapter.getItem(which);

                // Guarded so no packet is sent when the adapter yields no answer for that
                // position.
                if (answer != null) {
                    app.getClient().send(new AnswerPacket(mQuestion, answer));
                }
            }
        };

        return new AlertDialog.Builder(getActivity())
                .setTitle(mQuestion.text)
                .setAdapter(mAnswerModelAdapter, itemClickListener)
                .create();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<List<Answer>> onCreateLoader(int id, Bundle args) {
        // Answers are matched by their Question column equal to this question's row id.
        return new ModelLoader<>(getActivity(), new Select().from(Answer.class).where("Question = ?", mQuestion.getId()));
    }

    @Override
    public void onLoadFinished(Loader<List<Answer>> loader, List<Answer> data) {
        // Replaces the adapter contents with the loaded rows and refreshes the list of the dialog
        // already shown.
        mAnswerModelAdapter.setData(data);
        mAnswerModelAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<List<Answer>> loader) {

    }
}
