package fr.sydemex.albukharilistendownload.adapter;

import android.content.Context;

import fr.sydemex.albukharilistendownload.model.DownloadModel;

import java.util.ArrayList;

/**
 * One row per track on disk, with a check box bound to `isChecked`. Every row can be picked.
 */
public class DeleteListAdapter extends DownloadListAdapter {

    public DeleteListAdapter(Context context, ArrayList<DownloadModel> models) {
        super(context, models);
    }

    /**
     * Every row here is a file on disk, so picking is allowed even though the track is downloaded.
     */
    @Override
    protected boolean canPick(DownloadModel model) {
        return true;
    }

    /**
     * Bare title, without the downloaded mark the parent adds.
     */
    @Override
    protected String label(DownloadModel model) {
        return model.songName;
    }
}
