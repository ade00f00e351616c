/*
 * Binds a list of FileInfo entries to list rows, each showing the entry's name, a folder or
 * document icon and a selection checkbox. getView reuses recycled row views through a ViewHolder
 * kept in the view's tag. The checkbox listener writes the ticked state back into the FileInfo at
 * that position, so the selection lives in the list passed to the constructor, not in the rows.
 */
package com.drameria.filejiami.fileutils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.drameria.filejiami.R;

import java.util.List;

public class FileAdapter extends BaseAdapter {

    private LayoutInflater _inflater;
    /**
     * This is the caller's own list, not a copy, so ticking a checkbox changes isSelected on the
     * caller's FileInfo objects.
     */
    private List<FileInfo> _files;

    public FileAdapter(Context context, List<FileInfo> files) {
        _files = files;
        _inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return _files.size();
    }

    @Override
    public Object getItem(int position) {
        return _files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // A row is inflated only when no recycled view is offered; later calls read the cached
            // child views from the tag instead of calling findViewById again.
            convertView = _inflater.inflate(R.layout.file_item, null);

            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.file_name);
            holder.icon = (ImageView) convertView.findViewById(R.id.file_icon);
            holder.checkbox = (CheckBox) convertView.findViewById(R.id.file_checkbox);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        FileInfo f = _files.get(position);

        // Detach the recycled view's old listener so setChecked doesn't change another item
        holder.checkbox.setOnCheckedChangeListener(null);
        holder.checkbox.setChecked(f.isSelected);
        // The new listener captures this call's position, so a recycled row updates only the entry
        // it is currently showing.
        holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                _files.get(position).isSelected = isChecked;
            }
        });

        holder.name.setText(f.Name);
        holder.icon.setImageResource(f.getIconResourceId());
        return convertView;
    }

    private class ViewHolder {
        TextView name;
        ImageView icon;
        CheckBox checkbox;
    }
}
