package fr.sydemex.albukharilistendownload.model;

/**
 * One track in the download and delete dialogs: its title, its URL, whether a local copy exists,
 * and whether the user checked it.
 */
public class DownloadModel {
    /**
     * The fields are public and mutable. The list adapters' check boxes write isChecked straight
     * into them.
     */
    public String  songName;
    public String  songAddress;
    public boolean isDownloaded;
    public boolean isChecked;
}
