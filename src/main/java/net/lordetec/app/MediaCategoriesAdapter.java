/*
 * Binds a list of media categories to RecyclerView rows, showing each name in a font loaded from
 * assets. A click on a row or its title stores the row's layout position in the shared position
 * field, then asks the host activity to open that category, choosing the host type from
 * categoriesType. getSelectedCategory reads that field, so it reflects the last recorded row.
 */
package net.lordetec.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class MediaCategoriesAdapter extends RecyclerView.Adapter<MediaCategoriesAdapter.RowViewHolder> {

    /**
     * The constructor replaces this list with the caller's own list object, so addAllCategories
     * changes the caller's list too.
     */
    private ArrayList<MediaCategory> categories = new ArrayList<>();
    private LayoutInflater inflater;
    private Activity hostActivity;
    private Context context;
    private MenuInflater menuInflater;

    /**
     * position is shared by all row holders and holds the last row clicked or touched;
     * categoriesType fixes which host activity the clicks are sent to.
     */
    private int position, categoriesType;

    public MediaCategoriesAdapter(Activity hostActivity, ArrayList<MediaCategory> categories, Context context, MenuInflater menuInflater, int categoriesType){
        this.hostActivity = hostActivity;
        this.categories = categories;
        this.context = context;
        this.menuInflater = menuInflater;
        inflater = LayoutInflater.from(context);
        this.categoriesType = categoriesType;
    }

    @Override
    public RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View v = inflater.inflate(R.layout.media_category_row, parent, false);
        RowViewHolder viewHolder = new RowViewHolder(v);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RowViewHolder holder, int position) {
        holder.categoryName.setText(categories.get(position).getCategoryName());
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    /**
     * If the argument is the very list this adapter holds, clear() empties it before addAll, so
     * the adapter ends up with no rows.
     */
    public void addAllCategories(ArrayList<MediaCategory> categories){
        this.categories.clear();
        notifyDataSetChanged();
        this.categories.addAll(categories);
        notifyDataSetChanged();
    }

    /**
     * Before any click, position is still 0, so this returns the first category, and on an empty
     * list get throws IndexOutOfBoundsException.
     */
    MediaCategory getSelectedCategory(){
        return categories.get(position);
    }


    class RowViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnTouchListener{

        TextView categoryName;
        View itemView;
        public RowViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;
            categoryName = itemView.findViewById(R.id.category_title);
            // The font is loaded from assets each time a row holder is created.
            Typeface font = Typeface.createFromAsset(inflater.getContext().getAssets(), "GE_SS_Two_Light.ttf");
            categoryName.setTypeface(font);

            this.itemView.setOnClickListener(this);
            categoryName.setOnClickListener(this);
        }


        @Override
        public void onClick(View view) {
            // The position is stored before the host is called, so the host can read it back
            // through getSelectedCategory. When categoriesType is VIDEO_CATEGORY the host must be
            // a VideosCategoriesActivity, and when it is AUDIO_CATEGORY an
            // AudiosCategoriesActivity, or the cast throws ClassCastException.
            position = getLayoutPosition();
            int id = view.getId();
            if(view == itemView || id == R.id.category_title){
                // 0: video categories, 1: audio categories
                if(categoriesType == MediaCategory.VIDEO_CATEGORY){
                    ((VideosCategoriesActivity)hostActivity).startVideosActivity();
                }else if(categoriesType == MediaCategory.AUDIO_CATEGORY){
                    ((AudiosCategoriesActivity)hostActivity).startAudiosActivity();
                }
            }
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Records the row on press or release and returns false, so the event still goes on to
            // click handling.
            if(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                position = getLayoutPosition();
            }
            return false;
        }
    }
}
