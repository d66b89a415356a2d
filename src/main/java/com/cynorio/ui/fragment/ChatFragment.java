/*
 * Shows chat messages stored in the database through a ModelLoader and sends new ones through the
 * app client as a MessagePacket. Each loader result replaces the adapter contents, toggles the
 * empty text and scrolls to the last message. Sending does not touch the list; the list changes
 * only when the loader delivers data.
 */
package com.cynorio.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.ModelLoader;
import com.cynorio.R;
import com.cynorio.db.ChatMessage;
import com.cynorio.socket.packet.MessagePacket;
import com.cynorio.ui.adapter.ChatMessageAdapter;

import java.util.List;

public class ChatFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<ChatMessage>>, View.OnClickListener {

    public static final String TAG = ChatFragment.class.getSimpleName();

    /**
     * The loader id comes from the hash of the simple class name, so it is the same for every
     * instance of this class.
     */
    private static final int LOADER_ID = TAG.hashCode();

    private ChatMessageAdapter adapter;
    private ListView listView;
    private EditText messageEditText;
    private TextView emptyTextView;
    private ImageButton sendButton;

    public ChatFragment() {
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new ChatMessageAdapter(getContext());
        listView.setAdapter(adapter);
        listView.setDivider(null);
        // The adapter is set first so onLoadFinished can fill it as soon as data arrives.
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_chat, container, false);
        listView = (ListView) view.findViewById(android.R.id.list);
        messageEditText = (EditText) view.findViewById(R.id.chat_editText_message);
        sendButton = (ImageButton) view.findViewById(R.id.chat_button_send);
        sendButton.setOnClickListener(this);

        emptyTextView = (TextView) view.findViewById(android.R.id.empty);

        return view;
    }

    @Override
    public Loader<List<ChatMessage>> onCreateLoader(int id, Bundle args) {
        return new ModelLoader<>(getActivity(), ChatMessage.getQuery());
    }

    @Override
    public void onLoadFinished(Loader<List<ChatMessage>> loader, List<ChatMessage> chatMessages) {
        emptyTextView.setVisibility(chatMessages.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.setObjects(chatMessages);
        if(!chatMessages.isEmpty()) {
            // Selecting the last index scrolls to the newest entry: with 12 messages, position 11
            // is selected.
            listView.setSelection(adapter.getCount() - 1);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<ChatMessage>> loader) {
    }

    @Override
    public void onClick(View v) {
        final CharSequence text = messageEditText.getText();
        // TextUtils.isEmpty rejects only null or zero-length text, so whitespace-only input is
        // still sent.
        if(!TextUtils.isEmpty(text)) {
            app.getClient().send(new MessagePacket(0, text.toString()));
            // The field is cleared only after the send call returns.
            messageEditText.setText("");
        }
    }
}
