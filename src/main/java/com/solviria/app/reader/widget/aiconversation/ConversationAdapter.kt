package com.solviria.app.reader.widget.aiconversation

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solviria.app.reader.R
import com.solviria.data.model.conversation.ConversationMessageType
import tk.ConversationMessage

/** The AI conversation's rows: the user's questions, the answers, and system hints about the book index. */
class ConversationAdapter : RecyclerView.Adapter<ConversationAdapter.MessageHolder>() {
    private val messages = mutableListOf<ConversationMessage>()

    class MessageHolder(view: View) : RecyclerView.ViewHolder(view) {
        val content: TextView = view.requireViewById(R.id.tvContent)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setMessages(list: List<ConversationMessage>) {
        messages.clear()
        messages.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = messages.size

    override fun getItemViewType(position: Int): Int = when (messages[position].type) {
        ConversationMessageType.USER -> R.layout.layout_item_send_msg
        ConversationMessageType.AI -> R.layout.layout_item_receive_msg
        else -> R.layout.layout_item_rag_msg
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageHolder =
        MessageHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))

    override fun onBindViewHolder(holder: MessageHolder, position: Int) {
        val message = messages[position]
        holder.content.text = message.content.ifEmpty { message.chapterInfo?.text.orEmpty() }
    }
}
