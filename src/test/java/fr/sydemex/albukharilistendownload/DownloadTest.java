/*
 * Checks the download and delete flows end to end through a UserSession: a test plays a track,
 * opens the options dialog from the download button and taps through the dialogs that follow. The
 * tap helper returns whichever dialog is latest after the click, so a chain of taps follows the
 * flow from one dialog to the next. Results are read from the requests recorded by the shadow
 * DownloadManager, from the latest toast and from files at each track's local copy path.
 */
package fr.sydemex.albukharilistendownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import fr.sydemex.albukharilistendownload.model.DownloadModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Downloading and deleting, from the player that the launcher opens. Storage is mounted with
 * 100 MB free and the storage permission granted, unless a test says otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * JUnit builds a fresh instance for each test, so each test gets its own session, which the
     * setup and every helper act on.
     */
    private final UserSession user = new UserSession();

    @Before
    public void storage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        freeMegabytes(100);
        shadowOf(user.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void freeMegabytes(int megabytes) {
        // Free space is counted in blocks of ShadowStatFs.BLOCK_SIZE bytes; for example, 100 MB is
        // 104 857 600 bytes divided by that size. The byte product is an int, so megabytes must
        // stay below 2 048.
        int blocks = megabytes * 1024 * 1024 / ShadowStatFs.BLOCK_SIZE;
        // The same count is registered as total, free and available blocks, so the disk reads as
        // entirely free.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
    }

    /**
     * Creates an empty file at user.localCopy(index), the path the download requests target in
     * these tests; only its existence matters, and a file already there fails the assertion.
     */
    private void copyOnDisk(int index) throws Exception {
        File copy = user.localCopy(index);
        // The folder may not exist before the first copy; the mkdirs result is ignored because
        // later calls find the folder already present.
        copy.getParentFile().mkdirs();
        assertTrue(copy.createNewFile());
    }

    private Dialog options() {
        // The download button is on the player, so a test must have played a track before calling
        // this.
        user.click(R.id.download);
        return ShadowDialog.getLatestDialog();
    }

    private Dialog tap(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // The latest dialog is read after user.idle(0), so the caller gets the dialog the click
        // opened, or the same one when the click opened none, as the offline check relies on.
        user.idle(0);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The shadow records each enqueued request in order, which request(index) reads back.
     */
    private ShadowDownloadManager downloads() {
        return shadowOf(user.player.getSystemService(DownloadManager.class));
    }

    /** The request enqueued as the given one, counting from 0. */
    private ShadowDownloadManager.ShadowRequest request(int index) {
        return shadowOf(downloads().getRequest(index));
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void optionsHideThisOneForACopyOnDiskAndShowDeleteOnlyWithOne() throws Exception {
        // Track 0 has no copy yet: both download options show and delete is hidden.
        user.play(0);
        Dialog options = options();
        assertEquals(View.VISIBLE, options.findViewById(R.id.dialog_download_option1).getVisibility());
        assertEquals(View.VISIBLE, options.findViewById(R.id.dialog_download_option2).getVisibility());
        assertEquals(View.GONE, options.findViewById(R.id.dialog_download_delete).getVisibility());
        tap(options, R.id.dialog_download_option_btn_cancel);
        assertFalse(options.isShowing());

        // A copy of the playing track hides the option to download it and shows delete; option2 is
        // not checked in this case.
        copyOnDisk(0);
        options = options();
        assertEquals(View.GONE, options.findViewById(R.id.dialog_download_option1).getVisibility());
        assertEquals(View.VISIBLE, options.findViewById(R.id.dialog_download_delete).getVisibility());
    }

    @Test
    public void downloadThisOneAsksThenEnqueuesItsFile() throws Exception {
        user.play(1);
        Dialog sure = tap(options(), R.id.dialog_download_option1);
        // The confirmation header is the prompt, a space, the track title and " ?".
        assertEquals(user.app.getString(R.string.do_you_want_download) + " " + user.title(1) + " ?",
                ((TextView) sure.findViewById(R.id.are_you_sure_header_text)).getText().toString());
        tap(sure, R.id.are_you_sure_btn_ok);
        assertFalse(sure.isShowing());
        assertEquals(1, downloads().getRequestCount());
        // The request title is the track title with a leading space; the URI is the entry of
        // R.array.urls at the same index, and the file goes to that track's local copy path.
        assertEquals(" " + user.title(1), request(0).getTitle().toString());
        assertEquals(Uri.parse(user.app.getResources().getStringArray(R.array.urls)[1]), request(0).getUri());
        assertEquals(Uri.fromFile(user.localCopy(1)), request(0).getDestination());
    }

    @Test
    public void downloadSeveralEnqueuesTheCheckedAndSelectAllSkipsCopiesOnDisk() throws Exception {
        // Track 1 gets a copy before the list opens, so its row must come up disabled.
        copyOnDisk(1);
        user.play(0);
        Dialog several = tap(options(), R.id.dialog_download_option2);
        ListView rows = several.findViewById(R.id.dialog_download_list_listview_category);
        // All four tracks are listed, the one on disk included.
        assertEquals(4, rows.getAdapter().getCount());
        assertFalse(rows.getAdapter().getView(1, null, rows).findViewById(R.id.row_check).isEnabled());

        // After a second the label shows free megabytes to one decimal: 100.0 for the space set up
        // before the test.
        user.idle(1_000);
        assertEquals(user.app.getString(R.string.free_space) + " 100.0 " + user.app.getString(R.string.unit_mb),
                ((TextView) several.findViewById(R.id.activity_download_txt_free_space)).getText().toString());
        // Free space drops to 50 MB and, a second later, the label reads 50.0, so the label is
        // refreshed while the dialog is open.
        freeMegabytes(50);
        user.idle(1_000);
        assertTrue(((TextView) several.findViewById(R.id.activity_download_txt_free_space)).getText().toString().contains(" 50.0 "));

        ((CheckBox) several.findViewById(R.id.dialog_download_select_all)).setChecked(true);
        // Select all leaves the disabled row 1 unchecked.
        assertFalse(((DownloadModel) rows.getAdapter().getItem(1)).isChecked);
        ((CheckBox) rows.getAdapter().getView(2, null, rows).findViewById(R.id.row_check)).setChecked(false);
        // Row 2 was unchecked through a new view bound to its model, so only tracks 0 and 3 are
        // enqueued, in list order.
        tap(several, R.id.dialog_download_btn_ok);
        assertFalse(several.isShowing());
        assertEquals(2, downloads().getRequestCount());
        assertEquals(" " + user.title(0), request(0).getTitle().toString());
        assertEquals(" " + user.title(3), request(1).getTitle().toString());
        assertEquals(Uri.fromFile(user.localCopy(3)), request(1).getDestination());
        // OK clears every row's check once the requests are enqueued.
        for (int i = 0; i < 4; i++) {
            assertFalse(((DownloadModel) rows.getAdapter().getItem(i)).isChecked);
        }

        // With the dialog closed, a blanked label stays blank two seconds later, so the refresh
        // ends with the dialog.
        TextView freeSpace = several.findViewById(R.id.activity_download_txt_free_space);
        freeSpace.setText("");
        user.idle(2_000);
        assertEquals("", freeSpace.getText().toString());
    }

    /**
     * Options, then this one, then OK on the confirmation: the full path to download the playing
     * track.
     */
    private void downloadThisOne() {
        tap(tap(options(), R.id.dialog_download_option1), R.id.are_you_sure_btn_ok);
    }

    @Test
    public void guardsRefuseWithoutStorageSpaceOrConnection() throws Exception {
        user.play(0);
        // The guards are tried in turn: unmounted storage, then too little space, then no
        // connection; the first two are read from the latest toast's literal text.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        downloadThisOne();
        assertEquals("External Stroage not available.", toast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 10 MB is refused while 100 MB passes in the other tests, so the space threshold lies
        // between the two.
        freeMegabytes(10);
        downloadThisOne();
        assertEquals("Not enough free space.", toast());
        PlayerTest.offline(user);
        // Offline, the refusal comes at option1 already: no confirmation opens, the options dialog
        // stays up and nothing is enqueued.
        Dialog options = tap(options(), R.id.dialog_download_option1);
        assertEquals(user.app.getString(R.string.you_must_be_connected), toast());
        assertTrue(options.isShowing());
        assertEquals(0, downloads().getRequestCount());
    }

    @Test
    public void permissionIsAskedDroppedOnADenialAndRetriedOnAGrant() throws Exception {
        // The permission is denied before play, so the first download attempt has to ask for it.
        shadowOf(user.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        user.play(2);
        downloadThisOne();
        ShadowActivity.PermissionsRequest asked = shadowOf(user.player).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // A denial drops the pending download: nothing is enqueued.
        user.player.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(0, downloads().getRequestCount());

        // A second attempt asks again; the grant is replayed with the first request's code and
        // permissions, and only then is the pending download of track 2 enqueued.
        downloadThisOne();
        shadowOf(user.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        user.player.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, downloads().getRequestCount());
        assertEquals(" " + user.title(2), request(0).getTitle().toString());
    }

    @Test
    public void finishedToastForASuccessfulDownloadOnly() throws Exception {
        user.play(0);
        downloadThisOne();
        // The shadow request's status decides the outcome when the completion broadcast arrives: a
        // failed download gives no toast at all, and a successful one gives the finished toast.
        request(0).setStatus(DownloadManager.STATUS_FAILED);
        user.app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        user.idle(0);
        assertNull(toast());
        request(0).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        user.app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        user.idle(0);
        assertEquals(user.app.getString(R.string.telechargement_termine), toast());
    }

    @Test
    public void deleteRemovesTheCheckedFilesThatExistElseHintsAndStays() throws Exception {
        // Only tracks 0 and 2 have copies, so the delete list has those two rows, in track order.
        copyOnDisk(0);
        copyOnDisk(2);
        user.play(1);
        Dialog delete = tap(options(), R.id.dialog_download_delete);
        ListView rows = delete.findViewById(R.id.dialog_download_list_listview_category);
        assertEquals(2, rows.getAdapter().getCount());
        ((CheckBox) rows.getAdapter().getView(1, null, rows).findViewById(R.id.row_check)).setChecked(true);
        // Row 1 (track 2) is checked, then its file is removed: a checked track whose file is gone
        // counts as nothing selected, so the hint shows and the dialog stays open.
        assertTrue(user.localCopy(2).delete());
        tap(delete, R.id.dialog_download_btn_ok);
        assertEquals(user.app.getString(R.string.please_select_surah_to_delete), toast());
        assertTrue(delete.isShowing());

        ((CheckBox) delete.findViewById(R.id.dialog_download_select_all)).setChecked(true);
        // Select all, then OK, deletes the remaining copy of track 0 and closes the dialog.
        tap(delete, R.id.dialog_download_btn_ok);
        assertFalse(user.localCopy(0).exists());
        assertEquals(user.app.getString(R.string.surah_deleted_sucessfully), toast());
        assertFalse(delete.isShowing());
    }
}
