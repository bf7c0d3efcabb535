/*
 * Binds chat messages from a Realm collection to list rows. Row views are recycled, and their
 * child views are cached in a ViewHolder kept in the view's tag. Each message type sets the
 * bubble's side and background. Each row shows either an image loaded from a local file or
 * linkified text, plus a time and a status line. The listener is told about every message as its
 * row is bound.
 */
package ru.rallerel.gelios.tracker

import android.content.Context
import android.text.util.Linkify
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView

import com.squareup.picasso.Picasso

import io.realm.OrderedRealmCollection
import io.realm.RealmBaseAdapter

import java.text.SimpleDateFormat
import java.util.Date

import ru.rallerel.gelios.tracker.core.model.TextMessage

/*
адаптер сообщений чата с сервером
*/

class MessagesAdapter(
        var mContext: Context,
        data: OrderedRealmCollection<TextMessage>?,
        var mListener: OnShowFirstItemListener
) : RealmBaseAdapter<TextMessage>(mContext, data)
{
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View?
    {
        // adapterData is the Realm collection given to the constructor, and position is the row
        // the list asks for.
        val item = adapterData[position]

        var view: View? = convertView
        val viewHolder: ViewHolder
        // A view is inflated and its children looked up only when no recycled view is passed in.
        if (view == null)
        {
            view = inflater.inflate(R.layout.view_message, parent, false)
            viewHolder = ViewHolder().apply {
                messageBox = view.findViewById(R.id.message_box)
                text = view.findViewById(R.id.text_message)
                photo = view.findViewById(R.id.image_message)
                time = view.findViewById(R.id.text_time)
                status = view.findViewById(R.id.text_status)
            }
            view.tag = viewHolder
        }
        else
        {
            viewHolder = view.tag as ViewHolder
        }

        // Types other than client and server keep the background and gravity left on the recycled
        // view.
        when (item.type)
        {
            "client" ->
            {
                // The layoutParams cast needs message_box to sit directly inside a FrameLayout, or
                // it throws ClassCastException.
                viewHolder.messageBox?.setBackgroundResource(R.drawable.bg_textview_left)
                (viewHolder.messageBox!!.layoutParams as FrameLayout.LayoutParams).gravity = Gravity.END
            }
            "server" ->
            {
                viewHolder.messageBox?.setBackgroundResource(R.drawable.bg_textview_right)
                (viewHolder.messageBox!!.layoutParams as FrameLayout.LayoutParams).gravity = Gravity.START
            }
        }

        // A non-null path marks an image message, so the text view is hidden.
        if (item.path != null)
        {
            viewHolder.text?.visibility = View.GONE
            viewHolder.photo?.visibility = View.VISIBLE
            // item.time is in seconds and Date expects milliseconds, so 90 becomes 90000, shown as
            // a time of day in the default locale.
            viewHolder.time?.text = SimpleDateFormat.getTimeInstance().format(Date(item.time * 1000))

            Picasso.with(mContext).load("file://${item.path}").fit().centerInside().into(viewHolder.photo)
        }
        else
        {
            viewHolder.text?.visibility = View.VISIBLE
            viewHolder.photo?.visibility = View.GONE
            viewHolder.time?.text = SimpleDateFormat.getTimeInstance().format(Date(item.time * 1000))
            // The text is set first because Linkify scans the view's current text.
            viewHolder.text?.text = item.text
            // Links are made from the text just set.
            Linkify.addLinks(viewHolder.text, Linkify.WEB_URLS)
        }

        when (item.type)
        {
            "client" ->
            {
                // A client message shows sent or sending from isDelivered, and a server message
                // always shows received.
                viewHolder.status?.text = if (item.isDelivered) mContext.getString(R.string.sended) else mContext.getString(R.string.sending)
            }
            "server" -> viewHolder.status?.text = mContext.getString(R.string.received)
        }

        // This runs on every bind, including rebinds while scrolling, so one message can be
        // reported many times.
        mListener.onShowItem(item)

        return view
    }

    private class ViewHolder
    {
        internal var messageBox: GridLayout? = null
        internal var text: TextView? = null
        internal var photo: ImageView? = null
        internal var time: TextView? = null
        internal var status: TextView? = null
    }

    /**
     * onShowItem is called from getView for each row bound.
     */
    interface OnShowFirstItemListener
    {
        fun onShowItem(message: TextMessage)
    }
}
