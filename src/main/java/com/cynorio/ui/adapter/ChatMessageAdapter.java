/*
 * Renders chat messages as bubbles: inbound ones sit on the left with one background, and every
 * other type sits on the right with another. The adapter is built without a backing list and keeps
 * its own list, set through setObjects. The overridden count, item, id and position methods all
 * read that list, so ArrayAdapter's own storage stays empty and unused. Row views are reused
 * through a holder kept in the view tag.
 */
package com.cynorio.ui.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynorio.R;
import com.cynorio.db.ChatMessage;
import com.cynorio.utils.TimeUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class ChatMessageAdapter extends ArrayAdapter<ChatMessage> {
    private final DateFormat dateTimeFormat;
    /**
     * Starts empty, so getCount returns 0 until setObjects is called.
     */
    private List<ChatMessage> objects = new ArrayList<ChatMessage>();

    public ChatMessageAdapter(Context context) {
        super(context, 0);
        this.dateTimeFormat = TimeUtils.getDateTimeFormat();
    }

    /**
     * Keeps the caller's list by reference, so later changes to it show after the next
     * notifyDataSetChanged; the list must not be null, because getCount calls size on it.
     */
    public void setObjects(List<ChatMessage> objects) {
        this.objects = objects;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public ChatMessage getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from each message's own id, not from its position.
        return objects.get(position).getId();
    }

    @Override
    public int getPosition(ChatMessage item) {
        return objects.indexOf(item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (null == convertView) {
            convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.list_item_chat_message, null);

            holder = new ViewHolder();
            holder.textTextView = (TextView) convertView.findViewById(R.id.chat_message_textView_text);
            holder.timeTextView = (TextView) convertView.findViewById(R.id.chat_message_textView_time);
            holder.layout = (LinearLayout) convertView.findViewById(R.id.chat_message_layout);

            convertView.setTag(holder);
        } else { // Recycle existing view
            holder = (ViewHolder) convertView.getTag();
        }

        ChatMessage chatMessage = getItem(position);

        holder.textTextView.setText(chatMessage.text);
        holder.timeTextView.setText(dateTimeFormat.format(chatMessage.time));

        // New layout params are set on every bind because a recycled row may still carry the
        // previous message's gravity. An INBOUND message gets LEFT and msg_in; any other type gets
        // RIGHT and msg_out.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = (chatMessage.type == ChatMessage.Type.INBOUND) ? Gravity.LEFT : Gravity.RIGHT;
        holder.layout.setLayoutParams(lp);
        holder.layout.setBackgroundResource(chatMessage.type == ChatMessage.Type.INBOUND ? R.drawable.msg_in : R.drawable.msg_out);

        return convertView;
    }

    private class ViewHolder {
        TextView textTextView;
        TextView timeTextView;
        LinearLayout layout;
    }
}
