/*
 * Stand-in for Realm's list adapter (io.realm:android-adapters, see Realm.java): a BaseAdapter over
 * live results that refreshes its list after each committed transaction, on the thread that made it.
 */
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

public abstract class RealmBaseAdapter<T extends RealmObject> extends BaseAdapter {

    protected final LayoutInflater inflater;
    protected final Context context;
    protected OrderedRealmCollection<T> adapterData;
    private final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private final Runnable listener = () -> handler.post(this::notifyDataSetChanged);

    public RealmBaseAdapter(Context context, OrderedRealmCollection<T> data) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.adapterData = data;
        Realm.changeListeners.add(listener);
    }

    @Override
    public int getCount() {
        return adapterData == null ? 0 : adapterData.size();
    }

    @Override
    public T getItem(int position) {
        return adapterData == null ? null : adapterData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
