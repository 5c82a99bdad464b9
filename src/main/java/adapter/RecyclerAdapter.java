package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.jxywl.sdk.ui.view.recycler.RecyclerItemCallback;
import com.jxywl.sdk.util.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapters' common part: a list of items and the callback that hears taps on them.
 */
public abstract class RecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    public final Context context;
    public List<T> data = new ArrayList<>();
    public RecyclerItemCallback<T, VH> callback;

    public RecyclerAdapter(Context context) {
        this.context = context;
    }

    /**
     * Replaces the items with a copy of the list and redraws.
     */
    public void setData(List<T> list) {
        data = list == null ? new ArrayList<>() : new ArrayList<>(list);
        notifyDataSetChanged();
    }

    public List<T> getDataSource() {
        return data;
    }

    public void removeElement(int position) {
        data.remove(position);
        notifyDataSetChanged();
    }

    public void setRecItemClick(RecyclerItemCallback<T, VH> callback) {
        this.callback = callback;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public final View inflate(String layoutName, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId(context, layoutName), parent, false);
    }

    /**
     * A tap on the view reports the item at position with the given tag.
     */
    public final void onClick(View view, int position, int tag, VH holder) {
        T model = data.get(position);
        view.setOnClickListener(v -> {
            if (callback != null) callback.onItemClick(position, model, tag, holder);
        });
    }
}
