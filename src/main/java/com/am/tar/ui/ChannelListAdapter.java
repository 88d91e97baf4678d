/*
 * Backs a channel list view with three lists. allChannels holds every channel. visibleChannels
 * holds the shown subset and drives getCount and getView. The base ArrayAdapter keeps its own
 * copy. ChannelFilter picks a subset of allChannels from a text query off the UI thread, and
 * publishResults swaps it into visibleChannels and rebuilds the base list to match. addChannel and
 * removeChannel touch only allChannels, so the view changes only after the next filter run or
 * resetVisible. Each row shows a cached logo, the name and an icon whose clicks go to the hosting
 * activity.
 */
package com.am.tar.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.am.tar.AdBaseActivity;
import com.am.tar.R;
import com.am.tar.data.Channel;

import java.io.File;
import java.util.ArrayList;

public class ChannelListAdapter extends ArrayAdapter {
    ArrayList<Channel> allChannels = new ArrayList<Channel>();
    ArrayList<Channel> visibleChannels = new ArrayList<Channel>();

    Context context;
    int layoutId;
    private String cacheDir="";
    ChannelFilter filter;
    /**
     * The base adapter gets its own copy of objects, so the clear and add calls made during
     * filtering never change the caller's list.
     */
    public ChannelListAdapter(Context context, int textViewResourceId, ArrayList<Channel> objects) {
        super(context, textViewResourceId, new ArrayList<Channel>(objects));
        visibleChannels.addAll(objects);
        allChannels.addAll(objects);
        this.layoutId = textViewResourceId;
        this.context = context;
        try {
            // Logos are read from a .log_lcl folder inside the external cache dir, or inside the
            // internal files dir when there is no external cache; if this throws, cacheDir stays
            // empty.
            cacheDir = (context.getExternalCacheDir() !=null ?context.getExternalCacheDir().getAbsolutePath() : context.getFilesDir().getAbsolutePath()) +
                    File.separator + ".log_lcl";
        }catch(Exception ex){}
    }

    @Override
    public int getCount() {
        // Counts the filtered list rather than the base adapter's list, so row positions index
        // visibleChannels.
        return visibleChannels.size();
    }

    @Override
    public Object getItem(int i) {
        return getChannel(i);
    }
    public Channel getChannel(int i) {
        return  visibleChannels.get(i);
    }

    @Override
    public long getItemId(int i) {

        return visibleChannels.get(i).hashCode();
    }

    @Override
    public Filter getFilter(){
        if(filter ==  null){
            filter = new ChannelFilter();
        }
        return filter;
    }

    /**
     * Shows every channel again, but does not notify the list view, so nothing redraws from this
     * call alone.
     */
    public void resetVisible(){
        visibleChannels = new ArrayList<Channel>();
        visibleChannels.addAll(allChannels);
    }
    public void addChannel(Channel ch){
        allChannels.add(ch);
    }
    /**
     * Removal goes through Channel.equals, so the first channel with the same id and userData is
     * removed.
     */
    public void removeChannel(Channel ch){
        allChannels.remove(ch);
    }
      @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ChannelHolder holder;
        final Channel ch = getChannel(position);

        // A new row inflates the layout and caches its views in a holder; a recycled row reuses
        // the holder stored in its tag.
        if (convertView == null) {
            holder = new ChannelHolder();
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(layoutId, null);
            holder.logo = convertView.findViewById(R.id.img_logo);
            holder.favIcon = convertView.findViewById(R.id.img_add_remove_fav);
            holder.nameView = convertView.findViewById(R.id.txt_name);
            convertView.setTag(holder);
        }else
        {
            holder = (ChannelHolder) convertView.getTag();
        }
           // Favorite wins over user-added: a favorite shows the remove-bookmark icon, a user
           // channel shows the remove icon, and any other channel shows the bookmark icon.
           if(ch.favorite)
               holder.favIcon.setImageResource(R.mipmap.ic_rm_bookmark);
           else if(ch.userData)
               holder.favIcon.setImageResource(R.mipmap.ic_rm);
           else
               holder.favIcon.setImageResource(R.mipmap.ic_bookmark);
        // The context must be an AdBaseActivity, or this cast throws a ClassCastException.
        holder.favIcon.setOnClickListener((AdBaseActivity)context);

        loadCachedImage(cacheDir, ch.logoFile,  holder.logo);

        // Set on every bind, so a recycled icon carries the channel it now shows, not the one it
        // held before.
        holder.favIcon.setTag(ch);
        holder.nameView.setText(ch.name);
        return convertView;
    }

    /**
     * Shows the image at folder/fileName when that path is an existing regular file; if the file
     * is missing, or an exception comes before it is found, the launcher icon is shown instead.
     */
    private void loadCachedImage( String folder, String fileName, ImageView imgView){
        boolean done =false;
        try {
            String imgPath = folder + File.separator + fileName;
            File f = new File(imgPath);
            if (f.exists() && f.isFile()) {
                done=true;
            }
            if(done){
                Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
                imgView.setImageBitmap(bmp);
            }
        }catch(Exception ex){}

        if(done)
            return;
        imgView.setImageResource( R.mipmap.ic_launcher);

    }

    private class ChannelHolder{
        ImageView logo, favIcon;
        TextView nameView;
    }

    /**
     * Handles queries such as "fav=1 AND catg=3". The query is split on " AND ", and each
     * condition keeps only the matching channels from the previous result, starting from a copy of
     * allChannels. In this example, the first pass keeps the favorites and the second keeps the
     * favorites in category 3.
     */
    class  ChannelFilter extends Filter{

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = new FilterResults();

            // A null constraint goes to the else branch and returns every channel.
            if(constraint != null && constraint != "") {

                ArrayList<Channel> tmpList = new ArrayList<Channel>();
                ArrayList<Channel> allList = new ArrayList<Channel>();
                allList.addAll(allChannels);
                String charString = constraint.toString();
                String[] parameters = charString.split(" AND ");

                // each condition narrows the result of the previous one
                for (String param : parameters) {
                    // A condition that matches none of the keys leaves tmpList empty, which
                    // empties the whole result for every later condition.
                    tmpList.clear();
                    if(param.contains("fav=")){
                        String cond = param.split("=")[1];

                        for (Channel ch : allList) {

                            if (ch.favorite) {
                                tmpList.add(ch);
                            }
                        }
                    }
                    if(param.contains("user_data=")){
                        String cond = param.split("=")[1];

                        for (Channel ch : allList) {

                            if (ch.userData) {
                                tmpList.add(ch);
                            }
                        }
                    }
                    // Keeps channels whose country occurs anywhere in the value, so "cnt=EG,SA"
                    // keeps both EG and SA channels; "cnt!=" does not contain "cnt=", so a negated
                    // condition reaches only the next branch.
                    if(param.contains("cnt=")){
                        String cntCondition = param.split("=")[1];

                        for (Channel ch : allList) {

                            if (cntCondition.contains( ch.country)) {
                                tmpList.add(ch);
                            }
                        }
                    }
                    // Keeps channels whose country does not occur anywhere in the text after "!=".
                    if(param.contains("cnt!=")){
                        String cntCondition = param.split("!=")[1];

                        for (Channel ch : allList) {

                            if (!cntCondition.contains( ch.country)) {
                                tmpList.add(ch);
                            }
                        }
                    }

                    // Compares the trimmed value as text with the category id, so "catg= 3"
                    // matches categoryId 3.
                    if (param.contains("catg=")) {
                        String catgCondition = param.split("=")[1].trim();

                        for (Channel ch : allList) {
                            if (catgCondition.equals(""+ ch.categoryId)) {
                                tmpList.add(ch);
                            }
                        }
                    }
                    // The trimmed value must equal languageName exactly, case included.
                    if(param.contains("lng_name=")){
                        String lngCondition = param.split("=")[1].trim();

                        for (Channel ch : allList) {

                            if (lngCondition.equals("" + ch.languageName)) {
                                tmpList.add(ch);
                            }
                        }
                    }

                    // The survivors become the input of the next condition, so after the last one
                    // tmpList holds the final result.
                    allList.clear();
                    allList.addAll(tmpList);
                }

                results.values = tmpList;
                results.count = tmpList.size();
            }else{
                // The filter runs off the UI thread, so it hands a fresh copy of every channel to
                // publishResults, which replaces the visible list on the UI thread.
                ArrayList<Channel> everyChannel = new ArrayList<Channel>(allChannels);
                results.values = everyChannel;
                results.count = everyChannel.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            if(results != null && results.values != null) {
                // Runs on the UI thread; visibleChannels takes the result list, and the base
                // adapter list is rebuilt from it in the same order.
                visibleChannels = (ArrayList<Channel>) results.values;
                notifyDataSetChanged();
                clear();
                for (int i = 0, l = visibleChannels.size(); i < l; i++) {
                    ChannelListAdapter.this.add(visibleChannels.get(i));
                }
            }else {
                clear();
            }
            notifyDataSetInvalidated();

        }
    }

}
