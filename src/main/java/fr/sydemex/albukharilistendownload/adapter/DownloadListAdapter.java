package fr.sydemex.albukharilistendownload.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import fr.sydemex.albukharilistendownload.R;
import fr.sydemex.albukharilistendownload.model.DownloadModel;

import java.util.ArrayList;

/**
 * One row per track, with a check box bound to `isChecked`. A track that already has a local copy
 * is marked as downloaded and cannot be picked.
 */
public class DownloadListAdapter extends BaseAdapter {

    protected final Context                  context;
    protected final ArrayList<DownloadModel> models;

    public DownloadListAdapter(Context context, ArrayList<DownloadModel> models) {
        this.context = context;
        // The list is kept by reference: check boxes write isChecked into these same model
        // objects, and the caller reads the picks from them.
        this.models = models;
    }

    @Override
    public int getCount() {
        return models.size();
    }

    @Override
    public Object getItem(int position) {
        return models.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, the same as the model's index in the list.
        return position;
    }

    /**
     * Whether the row's check box can be changed by the user.
     */
    protected boolean canPick(DownloadModel model) {
        // A track with a local copy cannot be picked again. Its box still shows the model's
        // isChecked, so select-all must leave such models unchecked.
        return !model.isDownloaded;
    }

    protected String label(DownloadModel model) {
        // A downloaded track's title is wrapped in R.string.downloaded. Others show the bare
        // title.
        return model.isDownloaded ? context.getString(R.string.downloaded, model.songName) : model.songName;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.row_check, parent, false);
        }
        // This is final, so the listener below writes to this row's model, not to whatever the
        // recycled view showed before.
        final DownloadModel model = models.get(position);
        ((TextView) convertView.findViewById(R.id.row_title)).setText(label(model));
        CheckBox check = (CheckBox) convertView.findViewById(R.id.row_check);
        // The listener is cleared first, so that binding a recycled row does not write to the
        // model of the track it showed before.
        check.setOnCheckedChangeListener(null);
        // The box is set while no listener is attached, so binding never writes back to a model.
        check.setChecked(model.isChecked);
        check.setEnabled(canPick(model));
        // A new listener on every bind ties the box to the model now shown.
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                model.isChecked = checked;
            }
        });
        return convertView;
    }
}
