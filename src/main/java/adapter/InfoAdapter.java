/*
 * Lists ParcelableEntry objects as info cards, each with a title, a description and an optional
 * icon. bindInfo first clears all three views of the recycled holder and fills those the entry
 * has. hideEmptyViews then hides whatever is still empty, so a card with no icon or no description
 * takes no space. The icon string is read in two ways: a name starting with "faw" is drawn as a
 * font icon through the Iconics library, and any other name is looked up as a drawable resource of
 * the app.
 */
package adapter;

import com.mikepenz.iconics.IconicsDrawable;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evderio.rhythm.R;

import app.ui.ParcelableEntry;

import com.mikepenz.iconics.typeface.IIcon;

import java.util.ArrayList;

public class InfoAdapter extends RecyclerView.Adapter<InfoAdapter.InfoHolder> {

    private ArrayList items;
    private Context context;

    public InfoAdapter(Context context, ArrayList items) {
        this.items = items;
        this.context = context;
    }

    /**
     * Hides every direct child TextView with empty text and every ImageView with no drawable, so
     * unset fields take no space, and shows the others again.
     */
    private void hideEmptyViews(RelativeLayout layout){

        for (int i = 0; i < layout.getChildCount(); i++){

            View v = layout.getChildAt(i);

            if (v instanceof TextView){

                // Text set to "" by bindInfo ends up GONE here, and any other text makes the view
                // VISIBLE again.
                v.setVisibility(((TextView) v).getText().toString().isEmpty() ? View.GONE : View.VISIBLE);

            } else if (v instanceof ImageView){

                v.setVisibility(((ImageView) v).getDrawable() == null ? View.GONE : View.VISIBLE);

            }

        }

    }

    public void bindInfo(final InfoHolder holder, final int position){

        ParcelableEntry info = (ParcelableEntry) items.get(position);

        // A recycled holder still shows the item it held before, so a null field is cleared to
        // empty and hideEmptyViews hides it.
        holder.titleView.setText("");
        holder.subtitleView.setText("");
        holder.iconView.setImageDrawable(null);
        if (info.getName() != null){
            holder.titleView.setText(info.getName());
        }

        if (info.getDescription() != null){
            holder.subtitleView.setText(info.getDescription());
        }

        if (info.getIcon() != null){

            // not drawable resource but icon type
            if (info.getIcon().startsWith("faw")){

                // Resolves the name to an icon. When getIcon gives null, the view is left without
                // a drawable and hideEmptyViews hides it.
                IIcon iconImage = new IconicsDrawable(context, info.getIcon()).getIcon();
                if (iconImage != null) {
                    // Sets the icon view to wrap its content with a 15 pixel top margin, so the 24
                    // dp font icon keeps its own size.
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.iconView.getLayoutParams();
                    params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                    params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                    params.topMargin = 15;
                    holder.iconView.setLayoutParams(params);
                    holder.iconView.requestLayout();
                    holder.iconView.setImageDrawable(new IconicsDrawable(context)
                            .icon(iconImage)
                            .colorRes(R.color.colorAccent)
                            .sizeDp(24));
                }

            }
            else {

                // check resource valid
                int id = context.getResources().getIdentifier(info.getIcon(), "drawable", context.getPackageName());
                // getIdentifier returns 0 when no drawable has that name; the view then stays
                // empty.
                if (id != 0) holder.iconView.setImageResource(id);

            }

        }

        // Must run after every field is set, since it decides visibility from the text and
        // drawable just written.
        hideEmptyViews(holder.layout);

    }


    public static class InfoHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        final TextView titleView, subtitleView;
        final RelativeLayout layout;
        final ImageView iconView;
        final InfoAdapter adapter;

        public InfoHolder(View item, InfoAdapter adapter) {

            super(item);

            layout = item.findViewById(R.id.infoCardLayout);
            titleView = item.findViewById(R.id.infoCardTitle);
            subtitleView = item.findViewById(R.id.infoCardSubtitle);
            iconView = item.findViewById(R.id.infoCardIcon);

            // Starts with empty text, so an unbound card shows none of the layout's own text.
            titleView.setText("");
            subtitleView.setText("");

            this.adapter = adapter;
            item.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {

            if (adapter.listener != null){

            }

        }

    }

    public interface InfoAdapterListener {

    }

    private InfoAdapterListener listener;

    @Override
    public InfoHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View item =  LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_info_card, parent, false);
        return new InfoHolder(item, this);

    }

    @Override
    public void onBindViewHolder(InfoHolder holder, int position) {
        bindInfo(holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

}
